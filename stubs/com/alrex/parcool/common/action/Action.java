// Stand-in for ParCool's Action: only what this mod calls.
package com.alrex.parcool.common.action;

public abstract class Action {
}
