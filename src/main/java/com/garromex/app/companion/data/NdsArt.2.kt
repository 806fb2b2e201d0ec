package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

object NdsArt {

    /**
     * Extracts menu icons, item icons, dex art, move data and related assets from the DS ROM at [rom]
     * into [dir]. A stamp file records what was built, so a ROM that is already up to date is skipped.
     * Returns false for an unsupported ROM, one already up to date, or a failed extraction.
     */
    fun extractTo(rom: Path, dir: Path): Boolean = FileSystem.SYSTEM.openReadOnly(rom).use { h ->
        val header = h.read(0L, 512)
        val code = asciiString(header, 12, 4)
        val rev = header[30].toInt() and 0xFF
        val platinum = isPlatinum(code, rev)
        val hgss = isHgss(code, rev)
        val romReader = { off: Long, len: Int -> h.read(off, len) }
        // Retail codes match only at revision 0; other revisions are matched through portIs.
        val white = (code == "IRAO" || code == "IRAF") && rev == 0 || portIs(code, rev, GameKind.WHITE)
        // This includes White, so any check that must tell White from Black has to test white
        // first.
        val black = (code == "IRBO" || code == "IRBF") && rev == 0 || portIs(code, rev, GameKind.BLACK) || white
        val white2 = code == "IRDO" && rev == 0 || portIs(code, rev, GameKind.WHITE2)
        // This includes White 2, so White 2 must be checked before Black 2 wherever they lead to
        // different output.
        val black2 = code == "IREO" && rev == 0 || portIs(code, rev, GameKind.BLACK2) || white2
        // ROM hacks keep a base game code and are recognized by their contents.
        val originHg = OriginHeartGold.matches(romReader)
        val renegade = platinum && RenegadePlatinum.matches(romReader)
        val heartfelt = hgss && HeartfeltGold.matches(romReader)
        val redux = black2 && Black2Redux.matches(romReader)
        val boundlessBuild = if (code == "IMWE") BoundlessBlack2.buildOf(romReader) else null
        val boundless = boundlessBuild != null
        val diamond = isDiamondPearl(code)
        // Returns false for any ROM that matches no supported game, before anything is read or
        // written.
        if (!platinum && !hgss && !black && !black2 && !originHg && !diamond && !boundless) return false
        val out = dir.resolve(
            when {
                boundless -> "nds/boundless-built"
                originHg -> "nds/originhg-built"
                heartfelt -> "nds/heartfelt-built"
                renegade -> "nds/renegade-built"
                redux -> "nds/redux-built"
                white2 -> "nds/white2-built"
                black2 -> "nds/black2-built"
                white -> "nds/white-built"
                black -> "nds/black-built"
                platinum -> "nds/platinum-built"
                diamond -> "nds/diamond-built"
                else -> "nds/heartgold-built"
            }
        )
        // A randomized ROM of this game adds the checksums of its shuffled data files to the stamp.
        val shuffleSuffix = DsRandomizer.shuffle?.takeIf { it.game.code == code }?.let {
            val paths = when {
                platinum -> Triple(
                    "/poketool/personal/pl_personal.narc",
                    "/poketool/personal/wotbl.narc",
                    "/poketool/personal/evo.narc"
                )
                // Reached for HeartGold/SoulSilver and Diamond/Pearl, since Platinum is handled
                // above.
                !black && !black2 -> Triple("/a/0/0/2", "/a/0/3/3", "/a/0/3/4")
                else -> Triple("/a/0/1/6", "/a/0/1/8", "/a/0/1/9")
            }
            // A missing file counts as 0, so the stamp always gets exactly three fields.
            listOf(paths.first, paths.second, paths.third).joinToString("") { path ->
                " " + (file(h, header, path)?.let { crc32(it) } ?: 0L)
            }
        } ?: ""
        val reduxSuffix = if (redux) " " + (file(h, header, "/a/0/1/6")?.let { crc32(it) } ?: 0L) else ""
        val versionSuffix =
            if (boundlessBuild != null && boundlessBuild != BoundlessBlack2.V1_0) " " + boundlessBuild.version else ""
        // The stamp holds every input that changes the output. Changing any part, including the
        // leading tag, makes stored ROMs extract again on their next run.
        val build = "v13 $code $rev$reduxSuffix" +
            (if (heartfelt) " dex" else "") + (if (boundless) " dex map" else "") + versionSuffix + shuffleSuffix
        // An unreadable stamp counts as absent, so the ROM is extracted again.
        if (isFile(out) && runCatching { out.readText() }.getOrNull() == build) return false
        if (originHg) {
            // The stamp is written only after a successful extraction, so a failed run is retried
            // next time.
            if (!extractOrigin(h, header, dir)) return false
            out.writeText(build)
            return true
        }
        if (heartfelt) {
            if (!extractHeartfelt(h, header, dir)) return false
            out.writeText(build)
            return true
        }
        if (boundless) {
            val arm9 = Gen5Lz.arm9(h, header)?.bytes ?: return false
            // boundlessBuild is non-null here because boundless is true.
            val bf = boundlessFiles(arm9, boundlessBuild!!) ?: return false
            if (!extractGen5(h, header, dir, bf)) return false
            out.writeText(build)
            return true
        }
        if (!black && !black2) {
            // The else branch is HeartGold/SoulSilver: Black/White ROMs and the hacks handled
            // above never reach this block.
            val iconPath = when {
                renegade -> "/poketool/icongra/pl_poke_icon.narc"
                platinum -> "/poketool/icongra/pl_poke_icon.narc"
                diamond -> "/poketool/icongra/poke_icon.narc"
                else -> "/a/0/2/0"
            }
            // Palette index per species; Renegade's table is read from the ROM itself.
            val palIdx = when {
                renegade -> h.read(0xF4780L, 540)
                platinum || diamond -> iconPalettesPlatinum
                else -> iconPalettesHeartGold
            }
            val icons = file(h, header, iconPath) ?: return false
            val menu = Narc(icons)
            val menuPal = palettes(menu.member(0))
            val menuRoot = when {
                renegade -> "nds/renegade/pokemon"
                platinum -> "nds/platinum/pokemon"
                diamond -> "nds/diamond/pokemon"
                else -> "nds/heartgold/pokemon"
            }
            // The icon for dex N is member N+7, so dex 1 reads member 8. A species with no palette
            // index uses palette 0. A missing palette or an undecodable icon skips only that
            // species.
            for (dex in 1..494) {
                val p = menuPal.getOrNull(palIdx.getOrNull(dex)?.toInt() ?: 0) ?: continue
                val icon = icon(menu.member(dex + 7), p) ?: continue
                write(dir, "$menuRoot/$dex.png", icon.png())
            }
            val itemIcons = file(
                h,
                header,
                when {
                    // Renegade also sets platinum, so it uses the Platinum item archive and table.
                    platinum || diamond -> "/itemtool/itemdata/item_icon.narc"
                    else -> "/a/0/1/8"
                }
            )
            if (itemIcons != null) {
                val item = Narc(itemIcons)
                val root = when {
                    renegade -> "nds/renegade/items"
                    platinum -> "nds/platinum/items"
                    diamond -> "nds/diamond/items"
                    else -> "nds/heartgold/items"
                }
                val items = when {
                    platinum -> itemIconsPlatinum
                    diamond -> itemIconsDiamond
                    else -> itemIconsHeartGold
                }
                // Each entry packs the image member in the high half and the palette member in the low half.
                for ((itemId, packed) in items) {
                    // For example, a packed value of 0x00030004 means image member 3 and palette
                    // member 4.
                    val ip = palettes(item.member(packed and 0xFFFF)).firstOrNull() ?: continue
                    write(dir, "$root/$itemId.png", icon(item.member(packed ushr 16), ip, 32)?.png() ?: continue)
                }
            }

            if (!diamond) {
                if (platinum) {
                    file(h, header, "/graphic/tmap_gra.narc")?.let { townMap(Narc(it), dir) }
                    dex(h, header, dir, if (renegade) DEX_RENEGADE else DEX_PLATINUM)
                } else {
                    file(h, header, "/a/1/4/4")?.let { pokegear(Narc(it), dir) }
                    file(h, header, "/a/0/1/5")?.let { bagPockets(Narc(it), dir) }
                    // The fourth code character selects the language tables, and codes starting
                    // with IPG use the SoulSilver tables.
                    val files = when (code[3]) {
                        'J' -> if (code.startsWith("IPG")) DEX_SOULSILVER_JA else DEX_HEARTGOLD_JA
                        'K' -> if (code.startsWith("IPG")) DEX_SOULSILVER_KO else DEX_HEARTGOLD_KO
                        else -> if (code.startsWith("IPG")) DEX_SOULSILVER else DEX_HEARTGOLD
                    }
                    dex(h, header, dir, files)
                }
            }
            // Move data; skipped for Renegade, Diamond/Pearl and Sacred Gold.
            if (!renegade && !diamond && !(hgss && SacredGold.matches(romReader)))
                moveStats(h, header, dir, if (platinum) "/poketool/waza/pl_waza_tbl.narc" else "/a/0/1/1", false,
                    if (platinum) "nds/platinum/moves.bin" else "nds/heartgold/moves.bin")
            out.writeText(build)
            return true
        }
        val files = when {
            // If the Redux file set cannot be built, no stamp is written.
            redux -> reduxFiles(h, code == "IRDO") ?: return false
            black2 -> GEN5_BLACK2_FILES
            white -> GEN5_WHITE_FILES
            else -> GEN5_BLACK_FILES
        }.let {
            // Japanese Black/White builds use a different member index here.
            if (!black2 && code[3] == 'J') it.copy(nameMember = 257) else it
        }
        if (!extractGen5(h, header, dir, files)) return false
        // Move data for this generation; Redux skips it.
        if (!redux)
            moveStats(h, header, dir, "/a/0/2/1", true, if (black2) "nds/black2/moves.bin" else "nds/black/moves.bin")

        out.writeText(build)
        return true
    }

}
