// Stand-in for Enhanced Boss Bars' EnhancedBossBars: only what this mod calls.
package com.nakuring.enhancedbossbars;

import java.util.HashMap;
import java.util.Map;

public final class EnhancedBossBars {
    private static final Map<String, String> BossNametoTranslatable = new HashMap<>();

    private EnhancedBossBars() {
    }
}
