/*
 * Three type relations whose labels come from tk, each pattern holding {0}.
 */
package com.garromex.app.companion.data

import com.garromex.app.companion.i18n.tk

enum class TypeRelation(val label: String) {
    IS(tk("IS {0}")),
    HITS(tk("HITS {0} HARD")),
    RESISTS(tk("RESISTS {0}"));
}
