// Stand-in for Forbidden & Arcanus' EssenceType: only what this mod calls.
package com.stal111.forbidden_arcanus.common.block.entity.forge.essence;

public enum EssenceType {
    EXPERIENCE
}
