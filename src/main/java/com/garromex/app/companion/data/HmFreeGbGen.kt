package com.garromex.app.companion.data

/*
 * Patch edits per known cart, keyed by the ROM's SHA-1.
 */
val HM_FREE_GB = listOf(
    HmFreeGb.Cart("RED", sha1s = setOf("ea9bcae617fdf159b045185467ae58b2e4a48b9a"), edits = listOf(
        HmFreeGb.Edit(0x7F00L, null, "cdd677fa56d35721467ffa41cdfe04d02aa7c8a2282c5ee5213dcd06042abb28200520f9fa41cd4f0600213dcd09733cea41cde1e52346fa42cdb8380478ea42cde1232318c402010c10040c08050a01060c04020c00"),
        HmFreeGb.Edit(0x76EDL, "d677", "007f"),
    )),
    HmFreeGb.Cart("BLUE", sha1s = setOf("d7037c83e1ae5b39bde3c30787637ba1d4c48ce2"), edits = listOf(
        HmFreeGb.Edit(0x7F00L, null, "cdd677fa56d35721467ffa41cdfe04d02aa7c8a2282c5ee5213dcd06042abb28200520f9fa41cd4f0600213dcd09733cea41cde1e52346fa42cdb8380478ea42cde1232318c402010c10040c08050a01060c04020c00"),
        HmFreeGb.Edit(0x76EDL, "d677", "007f"),
    )),
    HmFreeGb.Cart("YELLOW", sha1s = setOf("cc7d03262ebfaf2f06772c1a480c7d9d5f4a38e1"), edits = listOf(
        HmFreeGb.Edit(0x7F00L, null, "cd7e76fa55d35721467ffa41cdfe04d02aa7c8a2282c5ee5213dcd06042abb28200520f9fa41cd4f0600213dcd09733cea41cde1e52346fa42cdb8380478ea42cde1232318c402010c10040c08050a01060c04020c00"),
        HmFreeGb.Edit(0x7596L, "7e76", "007f"),
    )),
    HmFreeGb.Cart("GOLD", sha1s = setOf("d8b8a3600a465308c9953dfa04f0081c05bdcb94"), edits = listOf(
        HmFreeGb.Edit(0xFF00L, null, "1e00afea05d04b06002123da097ea72824feff2820fefd2813013000212cda7bcda33106042aba28060520f91c18d77bea05d0afc921597f2aa7281bba20f91e004b06002123da097ea7280bfeff2807fefd20db1c18ea37c90f3946fa7f00"),
        HmFreeGb.Edit(0xC787L, "1e00af", "c3007f"),
        HmFreeGb.Edit(0x27F00L, null, "fa42d0a72014fa7cd5cb6f3e02c41f7ffa7cd5cb473e06c41f7f3e0fc3f34d5ffad3d0fe03d04721d4d0a728062abbc80520fa7bc3f34d"),
        HmFreeGb.Edit(0x24D73L, "3e0fcdf34d", "cd007f0000"),
    )),
    HmFreeGb.Cart("SILVER", sha1s = setOf("49b163f7e57702bc939d642a18f591de55d92dae"), edits = listOf(
        HmFreeGb.Edit(0xFF00L, null, "1e00afea05d04b06002123da097ea72824feff2820fefd2813013000212cda7bcda33106042aba28060520f91c18d77bea05d0afc921597f2aa7281bba20f91e004b06002123da097ea7280bfeff2807fefd20db1c18ea37c90f3946fa7f00"),
        HmFreeGb.Edit(0xC785L, "1e00af", "c3007f"),
        HmFreeGb.Edit(0x27F00L, null, "fa42d0a72014fa7cd5cb6f3e02c41f7ffa7cd5cb473e06c41f7f3e0fc3f34d5ffad3d0fe03d04721d4d0a728062abbc80520fa7bc3f34d"),
        HmFreeGb.Edit(0x24D73L, "3e0fcdf34d", "cd007f0000"),
    )),
    HmFreeGb.Cart("CRYSTAL", sha1s = TelemetrySampler.CRYSTAL_SHA1S, edits = listOf(
        HmFreeGb.Edit(0xFF00L, null, "1e00afea09d14b060021d8dc097ea72824feff2820fefd281301300021e1dc7bcdfe3006042aba28060520f91c18d77bea09d1afc921597f2aa7281bba20f91e004b060021d8dc097ea7280bfeff2807fefd20db1c18ea37c90f3946fa7f00"),
        HmFreeGb.Edit(0xC742L, "1e00af", "c3007f"),
        HmFreeGb.Edit(0x27F00L, null, "fadcc2a72014fa57d8cb6f3e02c41f7ffa57d8cb473e06c41f7f3e0fc3834e5ffaead1fe03d04721ebd1a728062abbc80520fa7bc3834e"),
        HmFreeGb.Edit(0x24E03L, "3e0fcd834e", "cd007f0000"),
    )),
)
