/*
 * Holds seven values captured at construction and, on each invoke with a Composer and an Integer
 * of change flags, hands them in constructor order to one ThemeKt method together with those two
 * arguments, returning that method's result.
 */
package com.garromex.app.companion.ui.theme;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Forwards the captured card arguments, the Composer and the change flags to a composable lambda in ThemeKt. */
public final class ThemeKtExternalSyntheticLambda5 implements Function2 {
    /**
     * All seven fields are set once and passed unchanged on every invoke.
     */
    public final String firstText;
    public final String secondText;
    public final Function0 firstAction;
    public final Function0 secondAction;
    public final boolean flag;
    public final String thirdText;
    public final String fourthText;

    public ThemeKtExternalSyntheticLambda5(String firstText, String secondText, Function0 firstAction, Function0 secondAction, boolean flag, String thirdText, String fourthText) {
        this.firstText = firstText;
        this.secondText = secondText;
        this.firstAction = firstAction;
        this.secondAction = secondAction;
        this.flag = flag;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
    }

    /**
     * The untyped arguments are cast to Composer and Integer, so other argument types throw
     * ClassCastException before ThemeKt runs.
     */
    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changed) {
        return ThemeKt.ThemeLooksMoreCard$lambda$64$lambda$63$lambda$62$lambda$1(this.firstText, this.secondText, this.firstAction, this.secondAction, this.flag, this.thirdText, this.fourthText, (Composer) composer, (Integer) changed);
    }
}
