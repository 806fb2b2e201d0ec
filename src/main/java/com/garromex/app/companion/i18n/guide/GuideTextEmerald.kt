package com.garromex.app.companion.i18n.guide

import com.garromex.app.companion.i18n.Tr

/**
 * Emerald guide strings, keyed by their English text; each value holds the
 * translations of that text.
 */
val guideTextEmerald: Map<String, Tr> = mapOf(
    "Running" to
        Tr(
    ja = "はしる",
    fr = "Courir",
    de = "Rennen",
    it = "Correre",
    es = "Correr",
),

    "Hold B to run once you have the RUNNING SHOES." to
        Tr(
    ja = "ランニングシューズを てにいれたら Bボタンを おしたまま はしれる。",
    fr = "Une fois les CHAUSSURES DE SPORT obtenues, maintenez B pour courir.",
    de = "Sobald du die TURBOTRETER hast, halte B gedrückt, um zu rennen.",
    it = "Quando hai le SCARPE da CORSA, tieni premuto B per correre.",
    es = "Cuando tengas las DEPORTIVAS, mantén pulsado B para correr.",
),

    "Two bikes" to
        Tr(
    ja = "2しゅるいの じてんしゃ",
    fr = "Deux vélos",
    de = "Zwei Räder",
    it = "Due bici",
    es = "Dos bicis",
),

    "The MACH BIKE is the fast one - fast enough to cross cracked floors before they give way. The ACRO BIKE can hop and ride narrow rails. RYDEL in MAUVILLE CITY swaps one for the other." to
        Tr(
    ja = "マッハじてんしゃは はやい。 ひびの はいった ゆかも くずれる まえに わたれる。 ダートじてんしゃは ジャンプや ほそい レールわたりが できる。 キンセツシティの カゼノさんが とりかえて くれる。",
    fr = "Le VELO COURSE est rapide : assez pour franchir les sols fissurés avant qu'ils cèdent. Le VELO CROSS peut sauter et rouler sur des rails étroits. RODOLPHE, à LAVANDIA, échange l'un contre l'autre.",
    de = "Das EILRAD ist so schnell, dass du rissige Böden überqueren kannst, bevor sie nachgeben. Mit dem KUNSTRAD kannst du hüpfen und über schmale Schienen fahren. RADLA in MALVENFROH CITY tauscht sie dir um.",
    it = "La BICI CORSA è quella veloce: abbastanza da attraversare i pavimenti incrinati prima che cedano. La BICI CROSS salta e percorre binari stretti. CLELIO a CICLAMIPOLI te le scambia.",
    es = "La BICI CARRERA es la rápida: lo bastante para cruzar suelos agrietados antes de que cedan. La BICI ACROBÁTICA salta y recorre raíles estrechos. ANACLETO, en CIUDAD MALVALONA, te cambia una por otra.",
),

    "Rematches" to
        Tr(
    ja = "さいせん",
    fr = "Revanches",
    de = "Revanchen",
    it = "Rivincite",
    es = "Revanchas",
),

    "Trainers you've beaten can register you in the POKéNAV's MATCH CALL. Once you have five badges, walking around makes some of them want a rematch." to
        Tr(
    ja = "たおした トレーナーが ポケナビの エントリーコールに とうろく して くれる ことが ある。 バッジが 5こ あれば あるきまわる うちに さいせんを のぞむ ひとが でてくる。",
    fr = "Les DRESSEURS battus peuvent s'enregistrer dans le MATCH PHONE du POKéNAV. Avec cinq badges, certains voudront une revanche pendant que vous vous déplacez.",
    de = "Besiegte TRAINER können sich im TRAINER/RUF deines POKéNAV eintragen. Ab fünf Orden wollen manche beim Herumlaufen eine Revanche.",
    it = "Gli ALLENATORI sconfitti possono registrarsi nello SFIDAFONINO del POKéNAV. Con cinque medaglie, mentre giri qualcuno vorrà la rivincita.",
    es = "Los ENTRENADORES derrotados pueden registrarse en la AGENDA del MÓVIL del POKéNAV. Con cinco medallas, al caminar algunos querrán la revancha.",
),

    "BATTLES" to
        Tr(
    ja = "バトル",
    fr = "COMBATS",
    de = "KÄMPFE",
    it = "LOTTE",
    es = "COMBATES",
),

    "Physical or special?" to
        Tr(
    ja = "ぶつり? とくしゅ?",
    fr = "Physique ou spéciale ?",
    de = "Physisch oder speziell?",
    it = "Fisica o speciale?",
    es = "¿Física o especial?",
),

    "In this generation it's decided by the move's TYPE, not the move. FIRE, WATER, GRASS, ELECTRIC, ICE, PSYCHIC, DRAGON and DARK moves are special; NORMAL, FIGHTING, FLYING, POISON, GROUND, ROCK, BUG, GHOST and STEEL are physical." to
        Tr(
    ja = "この せだいでは わざ では なく わざの タイプで きまる。 ほのお みず くさ でんき こおり エスパー ドラゴン あくは とくしゅ。 ノーマル かくとう ひこう どく じめん いわ むし ゴースト はがねは ぶつり。",
    fr = "Dans cette génération, c'est le TYPE de la capacité qui décide, pas la capacité. FEU, EAU, PLANTE, ELECTRIK, GLACE, PSY, DRAGON et TENEBRES sont spéciales ; NORMAL, COMBAT, VOL, POISON, SOL, ROCHE, INSECTE, SPECTRE et ACIER sont physiques.",
    de = "In dieser Generation entscheidet der TYP der Attacke, nicht die Attacke. FEUER, WASSER, PFLANZE, ELEKTRO, EIS, PSYCHO, DRACHEN und UNLICHT sind speziell; NORMAL, KAMPF, FLUG, GIFT, BODEN, GESTEIN, KÄFER, GEIST und STAHL sind physisch.",
    it = "In questa generazione decide il TIPO della mossa, non la mossa. FUOCO, ACQUA, ERBA, ELETTRO, GHIACCIO, PSICO, DRAGO e BUIO sono speciali; NORMALE, LOTTA, VOLANTE, VELENO, TERRA, ROCCIA, COLEOTTERO, SPETTRO e ACCIAIO sono fisiche.",
    es = "En esta generación lo decide el TIPO del movimiento, no el movimiento. FUEGO, AGUA, PLANTA, ELÉCTRICO, HIELO, PSÍQUICO, DRAGÓN y SINIESTRO son especiales; NORMAL, LUCHA, VOLADOR, VENENO, TIERRA, ROCA, BICHO, FANTASMA y ACERO son físicos.",
),

    "A traded POKéMON won't listen" to
        Tr(
    ja = "こうかんした ポケモンが いうことを きかない",
    fr = "Un POKéMON échangé n'obéit pas",
    de = "Ein getauschtes POKéMON gehorcht nicht",
    it = "Un POKéMON scambiato non obbedisce",
    es = "Un POKéMON intercambiado no obedece",
),

    "It's about badges." to
        Tr(
    ja = "バッジが カギ。",
    fr = "C'est une question de badges.",
    de = "Es liegt an den Orden.",
    it = "Dipende dalle medaglie.",
    es = "Depende de las medallas.",
),

    "Traded POKéMON obey up to Lv10 with no badges, Lv30 with the KNUCKLE BADGE, Lv50 with the HEAT BADGE, Lv70 with the FEATHER BADGE, and always with the RAIN BADGE." to
        Tr(
    ja = "こうかんした ポケモンは バッジなしで Lv10まで、 ナックルバッジで Lv30まで、 ヒートバッジで Lv50まで、 フェザーバッジで Lv70まで いうことを きく。 レインバッジが あれば いつでも きく。",
    fr = "Les POKéMON échangés obéissent jusqu'au N.10 sans badge, N.30 avec le BADGE POING, N.50 avec le BADGE CHALEUR, N.70 avec le BADGE PLUME, et toujours avec le BADGE PLUIE.",
    de = "Getauschte POKéMON gehorchen ohne Orden bis Lv.10, mit dem KNÖCHELORDEN bis Lv.30, mit dem HITZEORDEN bis Lv.50, mit dem FEDERORDEN bis Lv.70 und mit dem SCHAUERORDEN immer.",
    it = "I POKéMON scambiati obbediscono fino al Lv.10 senza medaglie, al Lv.30 con la MEDAGLIA PUGNO, al Lv.50 con la MEDAGLIA FIAMMA, al Lv.70 con la MEDAGLIA PIUMA e sempre con la MEDAGLIA PIOGGIA.",
    es = "Los POKéMON intercambiados obedecen hasta Nv.10 sin medallas, Nv.30 con la MEDALLA PUÑO, Nv.50 con la MEDALLA CALOR, Nv.70 con la MEDALLA PLUMA y siempre con la MEDALLA LLUVIA.",
),

    "Poison outside battle" to
        Tr(
    ja = "せんとうの そとの どく",
    fr = "Poison hors combat",
    de = "Gift außerhalb von Kämpfen",
    it = "Veleno fuori dalla lotta",
    es = "Veneno fuera de combate",
),

    "Poison keeps hurting while you walk and can make a POKéMON faint. Cure it or heal at a POKéMON CENTER." to
        Tr(
    ja = "どくは あるいて いる あいだも ダメージを うけ ひんしに なる ことも ある。 なおすか ポケモンセンターで かいふく しよう。",
    fr = "Le poison continue de blesser pendant la marche et peut mettre un POKéMON K.O. Soignez-le ou passez au CENTRE POKéMON.",
    de = "Gift schadet auch beim Laufen und kann ein POKéMON besiegen. Heile es oder geh in ein POKéMON-CENTER.",
    it = "Il veleno continua a far danni mentre cammini e può mandare KO un POKéMON. Curalo o vai al CENTRO POKéMON.",
    es = "El veneno sigue dañando al caminar y puede debilitar a un POKéMON. Cúralo o ve a un CENTRO POKéMON.",
),

    "Which badge unlocks which HM?" to
        Tr(
    ja = "どの バッジで どの ひでんわざ?",
    fr = "Quel badge pour quelle CS ?",
    de = "Welcher Orden für welche VM?",
    it = "Quale medaglia per quale MN?",
    es = "¿Qué medalla para qué MO?",
),

    "CUT: STONE. FLASH: KNUCKLE. ROCK SMASH: DYNAMO. STRENGTH: HEAT. SURF: BALANCE. FLY: FEATHER. DIVE: MIND. WATERFALL: RAIN. A POKéMON in the party must know the move too." to
        Tr(
    ja = "いあいぎり: ストーン。 フラッシュ: ナックル。 いわくだき: ダイナモ。 かいりき: ヒート。 なみのり: バランス。 そらをとぶ: フェザー。 ダイビング: マインド。 たきのぼり: レイン。 てもちの ポケモンが その わざを おぼえて いる ことも ひつよう。",
    fr = "COUPE : ROCHE. FLASH : POING. ECLATE-ROC : DYNAMO. FORCE : CHALEUR. SURF : BALANCIER. VOL : PLUME. PLONGEE : ESPRIT. CASCADE : PLUIE. Un POKéMON de l'équipe doit aussi connaître la capacité.",
    de = "ZERSCHNEIDER: STEIN. BLITZ: KNÖCHEL. ZERTRÜMMERER: DYNAMO. STÄRKE: HITZE. SURFER: BALANCE. FLIEGEN: FEDER. TAUCHER: MENTAL. KASKADE: SCHAUER. Ein POKéMON im Team muss die Attacke auch kennen.",
    it = "TAGLIO: PIETRA. FLASH: PUGNO. SPACCAROCCIA: DINAMO. FORZA: FIAMMA. SURF: ARMONIA. VOLO: PIUMA. SUB: MENTE. CASCATA: PIOGGIA. Anche un POKéMON della squadra deve conoscere la mossa.",
    es = "CORTE: PIEDRA. DESTELLO: PUÑO. GOLPE ROCA: DINAMO. FUERZA: CALOR. SURF: EQUILIBRIO. VUELO: PLUMA. BUCEO: MENTE. CASCADA: LLUVIA. Además, un POKéMON del equipo debe conocer el movimiento.",
),

    "Getting rid of an HM move" to
        Tr(
    ja = "ひでんわざを わすれさせる",
    fr = "Oublier une capacité CS",
    de = "Eine VM-Attacke loswerden",
    it = "Eliminare una mossa MN",
    es = "Olvidar un movimiento MO",
),

    "HM moves can't be forgotten normally. The MOVE DELETER in LILYCOVE CITY removes them." to
        Tr(
    ja = "ひでんわざは ふつうは わすれさせられない。 ミナモシティの わざわすれじいさんが けして くれる。",
    fr = "Les capacités CS ne s'oublient pas normalement. L'EFFACEUR DE CAPACITES de NENUCRIQUE s'en charge.",
    de = "VM-Attacken lassen sich nicht normal verlernen. Der ATTACKEN-VERLERNER in SEEGRASULB CITY entfernt sie.",
    it = "Le mosse MN non si possono dimenticare normalmente. L'ELIMINAMOSSE di PORTO ALGHEPOLI le cancella.",
    es = "Los movimientos MO no se pueden olvidar normalmente. El QUITA-MOVIMIENTOS de CIUDAD CALAGUA los borra.",
),

    "Relearning moves" to
        Tr(
    ja = "わざを おもいだす",
    fr = "Réapprendre des capacités",
    de = "Attacken wieder erlernen",
    it = "Riapprendere mosse",
    es = "Recordar movimientos",
),

    "The MOVE TUTOR in FALLARBOR TOWN teaches a forgotten move for one HEART SCALE." to
        Tr(
    ja = "ハジツゲタウンの わざおしえマニアが ハートのウロコ 1まいで わすれた わざを おしえて くれる。",
    fr = "Le MAITRE DES CAPACITES d'AUTEQUIA réapprend une capacité oubliée contre une ECAILLECOEUR.",
    de = "Der ATTACKEN-HELFER in LAUBWECHSELFELD bringt eine vergessene Attacke für eine HERZSCHUPPE wieder bei.",
    it = "La GUIDA MOSSE di BRUNIFOGLIA insegna una mossa dimenticata per una SQUAMA CUORE.",
    es = "El TUTOR de MOVIMIENTOS de PUEBLO PARDAL enseña un movimiento olvidado por una ESCAMA CORAZÓN.",
),

    "SAFARI ZONE" to
        Tr(
    ja = "サファリゾーン",
    fr = "PARC SAFARI",
    de = "SAFARI-ZONE",
    it = "ZONA SAFARI",
    es = "ZONA SAFARI",
),

    "How long do I have?" to
        Tr(
    ja = "どのくらい いられる?",
    fr = "J'ai combien de temps ?",
    de = "Wie lange habe ich?",
    it = "Quanto tempo ho?",
    es = "¿Cuánto tiempo tengo?",
),

    "500 steps per visit. You can't use your own POKéMON - throw POKéBLOCKS, then SAFARI BALLS." to
        Tr(
    ja = "1かい 500ぽ。 じぶんの ポケモンは つかえない。 ポロックを なげてから サファリボールを なげよう。",
    fr = "500 pas par visite. Vos POKéMON ne peuvent pas combattre : lancez des POKéBLOCS, puis des SAFARI BALLS.",
    de = "500 Schritte pro Besuch. Eigene POKéMON gehen nicht. Wirf POKéRIEGEL, dann SAFARIBÄLLE.",
    it = "500 passi a visita. Non puoi usare i tuoi POKéMON: lancia POKéMELLE, poi SAFARI BALL.",
    es = "500 pasos por visita. No puedes usar tus POKéMON: lanza POKéCUBOS y luego SAFARI BALLS.",
),

    "RUNNING SHOES" to
        Tr(
    ja = "ランニングシューズ",
    fr = "CHAUSSURES DE SPORT",
    de = "TURBOTRETER",
    it = "SCARPE da CORSA",
    es = "DEPORTIVAS",
),

    "Someone at home." to
        Tr(
    ja = "いえに いる だれか。",
    fr = "Quelqu'un à la maison.",
    de = "Jemand zu Hause.",
    it = "Qualcuno a casa.",
    es = "Alguien en casa.",
),

    "MOM gives them to you in LITTLEROOT TOWN, on your way out after PROF. BIRCH hands you the POKéDEX." to
        Tr(
    ja = "オダマキはかせに ポケモンずかんを もらった あと ミシロタウンで でかける ときに ママが くれる。",
    fr = "MAMAN vous les donne à BOURG-EN-VOL quand vous sortez, après que le PROF. SEKO vous a remis le POKéDEX.",
    de = "MUTTER gibt sie dir in WURZELHEIM, wenn du hinausgehst, nachdem PROF. BIRK dir den POKéDEX gegeben hat.",
    it = "Te le dà la MAMMA ad ALBANOVA mentre esci, dopo che il PROF. BIRCH ti ha dato il POKéDEX.",
    es = "MAMÁ te las da en VILLA RAÍZ al salir, después de que el PROF. ABEDUL te entregue la POKéDEX.",
),

    "POKéNAV" to
        Tr(
    ja = "ポケナビ",
    fr = "POKéNAV",
    de = "POKéNAV",
    it = "POKéNAV",
    es = "POKéNAV",
),

    "The company in RUSTBORO CITY." to
        Tr(
    ja = "カナズミシティの かいしゃ。",
    fr = "L'entreprise de MEROUVILLE.",
    de = "Die Firma in METAROST CITY.",
    it = "L'azienda di FERRUGIPOLI.",
    es = "La empresa de CIUDAD FÉRRICA.",
),

    "MR. STONE on DEVON CORP. 3F in RUSTBORO CITY, after you bring back the stolen DEVON GOODS." to
        Tr(
    ja = "ぬすまれた デボンのにもつを とりもどした あと カナズミシティの デボンコーポレーション 3かいの ツワブキしゃちょう。",
    fr = "M. ROCHARD, au 2e étage de DEVON à MEROUVILLE, après avoir rapporté le PACK DEVON volé.",
    de = "MR. TRUMM im 2. Stock der DEVON CORPORATION in METAROST CITY, wenn du die gestohlenen DEVON-WAREN zurückbringst.",
    it = "Il SIG. PETRI al 2º piano della DEVON SpA a FERRUGIPOLI, dopo che hai riportato la MERCE DEVON rubata.",
    es = "El SR. PEÑAS, en la planta 2 de DEVON S.A. en CIUDAD FÉRRICA, tras devolver las PIEZAS DEVON robadas.",
),

    "BIKE" to
        Tr(
    ja = "じてんしゃ",
    fr = "VELO",
    de = "FAHRRAD",
    it = "BICI",
    es = "BICI",
),

    "A shop in MAUVILLE CITY." to
        Tr(
    ja = "キンセツシティの おみせ。",
    fr = "Une boutique de LAVANDIA.",
    de = "Ein Laden in MALVENFROH CITY.",
    it = "Un negozio di CICLAMIPOLI.",
    es = "Una tienda de CIUDAD MALVALONA.",
),

    "RYDEL's bike shop in MAUVILLE CITY - pick the MACH or the ACRO BIKE." to
        Tr(
    ja = "キンセツシティの サイクルショップ カゼノ。 マッハじてんしゃか ダートじてんしゃを えらぶ。",
    fr = "Les CYCLES RODOLPHE à LAVANDIA : choisissez le VELO COURSE ou le VELO CROSS.",
    de = "RADLAs RADLADEN in MALVENFROH CITY. Wähle das EILRAD oder das KUNSTRAD.",
    it = "Il negozio BICI CLELIO a CICLAMIPOLI: scegli la BICI CORSA o la BICI CROSS.",
    es = "La TIENDA de BICIS de ANACLETO en CIUDAD MALVALONA: elige la BICI CARRERA o la BICI ACROBÁTICA.",
),

    "An island town." to
        Tr(
    ja = "しまの まち。",
    fr = "Un village sur une île.",
    de = "Ein Inselort.",
    it = "Un paese su un'isola.",
    es = "Un pueblo isleño.",
),

    "A fisherman in DEWFORD TOWN." to
        Tr(
    ja = "ムロタウンの つりびと。",
    fr = "Un pêcheur au VILLAGE MYOKARA.",
    de = "Ein Angler in FAUSTAUHAVEN.",
    it = "Un pescatore a BLURUVIA.",
    es = "Un pescador en PUEBLO AZULIZA.",
),

    "East of MAUVILLE CITY." to
        Tr(
    ja = "キンセツシティの ひがし。",
    fr = "À l'est de LAVANDIA.",
    de = "Östlich von MALVENFROH CITY.",
    it = "A est di CICLAMIPOLI.",
    es = "Al este de CIUDAD MALVALONA.",
),

    "A fisherman on ROUTE 118." to
        Tr(
    ja = "118ばんどうろの つりびと。",
    fr = "Un pêcheur sur la ROUTE 118.",
    de = "Ein Angler auf ROUTE 118.",
    it = "Un pescatore sul PERCORSO 118.",
    es = "Un pescador en la RUTA 118.",
),

    "An island city in the east." to
        Tr(
    ja = "ひがしの しまの まち。",
    fr = "Une ville sur une île, à l'est.",
    de = "Eine Inselstadt im Osten.",
    it = "Una città su un'isola, a est.",
    es = "Una ciudad isleña al este.",
),

    "A fisherman's house in MOSSDEEP CITY." to
        Tr(
    ja = "トクサネシティの つりびとの いえ。",
    fr = "La maison d'un pêcheur à ALGATIA.",
    de = "Das Haus eines Anglers in MOOSBACH CITY.",
    it = "La casa di un pescatore a VERDEAZZUPOLI.",
    es = "La casa de un pescador en CIUDAD ALGARIA.",
),

    "ITEMFINDER" to
        Tr(
    ja = "ダウジングマシン",
    fr = "CHERCH'OBJET",
    de = "DETEKTOR",
    it = "DETECTOR",
    es = "BUSCAOBJETOS",
),

    "North of SLATEPORT CITY." to
        Tr(
    ja = "カイナシティの きた。",
    fr = "Au nord de POIVRESSEL.",
    de = "Nördlich von GRAPHITPORT CITY.",
    it = "A nord di PORTO SELCEPOLI.",
    es = "Al norte de CIUDAD PORTUAL.",
),

    "Your rival gives it to you after your battle on ROUTE 110." to
        Tr(
    ja = "110ばんどうろで ライバルと たたかった あとに もらえる。",
    fr = "Votre rival vous le donne après votre combat sur la ROUTE 110.",
    de = "Dein Rivale gibt ihn dir nach eurem Kampf auf ROUTE 110.",
    it = "Te lo dà il tuo rivale dopo la lotta sul PERCORSO 110.",
    es = "Tu rival te lo da tras vuestro combate en la RUTA 110.",
),

    "EXP. SHARE" to
        Tr(
    ja = "がくしゅうそうち",
    fr = "MULTI EXP",
    de = "EP-TEILER",
    it = "CONDIV. ESP.",
    es = "REPARTIR EXP",
),

    "A reward for a delivery." to
        Tr(
    ja = "とどけものの おれい。",
    fr = "La récompense d'une livraison.",
    de = "Der Lohn für eine Lieferung.",
    it = "Il premio per una consegna.",
    es = "La recompensa por una entrega.",
),

    "MR. STONE at DEVON CORP. 3F, once you've delivered his letter to STEVEN in GRANITE CAVE." to
        Tr(
    ja = "いしのどうくつの ダイゴに てがみを とどけた あと デボンコーポレーション 3かいの ツワブキしゃちょう。",
    fr = "M. ROCHARD, au 2e étage de DEVON, une fois sa LETTRE remise à PIERRE dans la GROTTE GRANITE.",
    de = "MR. TRUMM im 2. Stock der DEVON CORPORATION, sobald du TROY in der GRANITHÖHLE seinen BRIEF gebracht hast.",
    it = "Il SIG. PETRI al 2º piano della DEVON SpA, dopo che hai consegnato la sua LETTERA a ROCCO nella GROTTA PIETROSA.",
    es = "El SR. PEÑAS, en la planta 2 de DEVON S.A., cuando hayas entregado su CARTA a MÁXIMO en la CUEVA GRANITO.",
),

    "GO-GOGGLES" to
        Tr(
    ja = "ゴーゴーゴーグル",
    fr = "LUNET. SABLE",
    de = "WÜSTENGLAS",
    it = "OCCHIALONI",
    es = "GAFAS AISLANTES",
),

    "After the fourth gym." to
        Tr(
    ja = "4つめの ジムの あと。",
    fr = "Après la quatrième ARENE.",
    de = "Nach der vierten ARENA.",
    it = "Dopo la quarta PALESTRA.",
    es = "Tras el cuarto GIMNASIO.",
),

    "Your rival gives them to you in LAVARIDGE TOWN after you beat FLANNERY. The ROUTE 111 desert is closed without them." to
        Tr(
    ja = "アスナに かった あと フエンタウンで ライバルが くれる。 これが ないと 111ばんどうろの さばくに はいれない。",
    fr = "Votre rival vous les donne à VERMILAVA après votre victoire contre ADRIANE. Sans elles, le désert de la ROUTE 111 reste fermé.",
    de = "Dein Rivale gibt es dir in BAD LAVASTADT, nachdem du FLAVIA besiegt hast. Ohne kommst du nicht in die Wüste auf ROUTE 111.",
    it = "Te li dà il tuo rivale a CUORDILAVA dopo che hai battuto FIAMMETTA. Senza, il deserto del PERCORSO 111 è chiuso.",
    es = "Tu rival te las da en PUEBLO LAVACALDA tras vencer a CANDELA. Sin ellas, el desierto de la RUTA 111 está cerrado.",
),

    "DEVON SCOPE" to
        Tr(
    ja = "デボンスコープ",
    fr = "DEVON SCOPE",
    de = "DEVON-SCOPE",
    it = "DEVONSCOPIO",
    es = "DETECTOR DEVON",
),

    "East of FORTREE CITY." to
        Tr(
    ja = "ヒワマキシティの ひがし。",
    fr = "À l'est de CIMETRONELLE.",
    de = "Östlich von BAUMHAUSEN CITY.",
    it = "A est di FORESTOPOLI.",
    es = "Al este de CIUDAD ARBORADA.",
),

    "STEVEN on ROUTE 120, after the invisible POKéMON on the bridge." to
        Tr(
    ja = "120ばんどうろの ダイゴ。 はしの うえの みえない ポケモンの あと。",
    fr = "PIERRE sur la ROUTE 120, après le POKéMON invisible du pont.",
    de = "TROY auf ROUTE 120, nach dem unsichtbaren POKéMON auf der Brücke.",
    it = "ROCCO sul PERCORSO 120, dopo il POKéMON invisibile sul ponte.",
    es = "MÁXIMO en la RUTA 120, tras el POKéMON invisible del puente.",
),

    "WAILMER PAIL" to
        Tr(
    ja = "ホエルコじょうろ",
    fr = "SEAU WAILMER",
    de = "WAILMERKANNE",
    it = "VASO WAILMER",
    es = "CUBO WAILMER",
),

    "A shop between PETALBURG CITY and RUSTBORO CITY." to
        Tr(
    ja = "トウカシティと カナズミシティの あいだの おみせ。",
    fr = "Une boutique entre CLEMENTI-VILLE et MEROUVILLE.",
    de = "Ein Laden zwischen BLÜTENBURG CITY und METAROST CITY.",
    it = "Un negozio tra PETALIPOLI e FERRUGIPOLI.",
    es = "Una tienda entre CIUDAD PETALIA y CIUDAD FÉRRICA.",
),

    "The PRETTY PETAL flower shop on ROUTE 104." to
        Tr(
    ja = "104ばんどうろの フラワーショップ サン・トウカ。",
    fr = "Le FLEURISTE JOLIE FLEUR, sur la ROUTE 104.",
    de = "Der BLÜTENTRAUM BLUMENLADEN auf ROUTE 104.",
    it = "Il FIORISTA BEL PETALO sul PERCORSO 104.",
    es = "La FLORISTERÍA PITIMINÍ de la RUTA 104.",
),

    "SOOT SACK" to
        Tr(
    ja = "はいぶくろ",
    fr = "SAC A SUIE",
    de = "ASCHETASCHE",
    it = "SACCO CENERE",
    es = "SACO HOLLÍN",
),

    "Where it rains ash." to
        Tr(
    ja = "はいが ふる ところ。",
    fr = "Là où il pleut des cendres.",
    de = "Wo es Asche regnet.",
    it = "Dove piove cenere.",
    es = "Donde llueve ceniza.",
),

    "The GLASS WORKSHOP on ROUTE 113. Walk through the falling ash to collect it." to
        Tr(
    ja = "113ばんどうろの ガラスざいくの おみせ。 ふる はいの なかを あるいて あつめる。",
    fr = "L'ATELIER DU VERRE, sur la ROUTE 113. Marchez dans les cendres qui tombent pour les récolter.",
    de = "Die GLASWERKSTATT auf ROUTE 113. Lauf durch die fallende Asche, um sie zu sammeln.",
    it = "La VETRERIA sul PERCORSO 113. Cammina nella cenere che cade per raccoglierla.",
    es = "El TALLER de VIDRIO de la RUTA 113. Camina entre la ceniza que cae para recogerla.",
),

    "COIN CASE" to
        Tr(
    ja = "コインケース",
    fr = "BOITE JETONS",
    de = "MÜNZKORB",
    it = "SALVADANAIO",
    es = "MONEDERO",
),

    "A trade in MAUVILLE CITY." to
        Tr(
    ja = "キンセツシティで こうかん。",
    fr = "Un échange à LAVANDIA.",
    de = "Ein Tausch in MALVENFROH CITY.",
    it = "Uno scambio a CICLAMIPOLI.",
    es = "Un intercambio en CIUDAD MALVALONA.",
),

    "A woman in a MAUVILLE CITY house trades it for a HARBOR MAIL." to
        Tr(
    ja = "キンセツシティの いえに いる おんなの ひとが ハーバーメールと こうかん して くれる。",
    fr = "Une femme dans une maison de LAVANDIA l'échange contre une LETTRE PORT.",
    de = "Eine Frau in einem Haus in MALVENFROH CITY tauscht ihn gegen einen HAFENBRIEF.",
    it = "Una donna in una casa di CICLAMIPOLI te lo scambia con un MESSAGGIO PORTO.",
    es = "Una mujer en una casa de CIUDAD MALVALONA te lo cambia por una CARTA PUERTO.",
),

    "HM01 CUT" to
        Tr(
    ja = "ひでんマシン01 いあいぎり",
    fr = "CS01 COUPE",
    de = "VM01 ZERSCHNEIDER",
    it = "MN01 TAGLIO",
    es = "MO01 CORTE",
),

    "RUSTBORO CITY." to
        Tr(
    ja = "カナズミシティ。",
    fr = "MEROUVILLE.",
    de = "METAROST CITY.",
    it = "FERRUGIPOLI.",
    es = "CIUDAD FÉRRICA.",
),

    "The CUTTER's house in RUSTBORO CITY." to
        Tr(
    ja = "カナズミシティの いあいぎりオヤジの いえ。",
    fr = "La MAISON COUPCOUP, à MEROUVILLE.",
    de = "Das Haus des ZERSCHNEIDERS in METAROST CITY.",
    it = "La casa del SIG. TAGLI a FERRUGIPOLI.",
    es = "La CASA del CORTADOR en CIUDAD FÉRRICA.",
),

    "HM02 FLY" to
        Tr(
    ja = "ひでんマシン02 そらをとぶ",
    fr = "CS02 VOL",
    de = "VM02 FLIEGEN",
    it = "MN02 VOLO",
    es = "MO02 VUELO",
),

    "North of FORTREE CITY's route." to
        Tr(
    ja = "ヒワマキシティに つづく どうろの きた。",
    fr = "Au nord de la route de CIMETRONELLE.",
    de = "Nördlich der Route nach BAUMHAUSEN CITY.",
    it = "A nord del percorso per FORESTOPOLI.",
    es = "Al norte de la ruta de CIUDAD ARBORADA.",
),

    "Your rival, after your battle on ROUTE 119." to
        Tr(
    ja = "119ばんどうろで たたかった あとの ライバル。",
    fr = "Votre rival, après votre combat sur la ROUTE 119.",
    de = "Dein Rivale, nach eurem Kampf auf ROUTE 119.",
    it = "Il tuo rivale, dopo la lotta sul PERCORSO 119.",
    es = "Tu rival, tras vuestro combate en la RUTA 119.",
),

    "HM03 SURF" to
        Tr(
    ja = "ひでんマシン03 なみのり",
    fr = "CS03 SURF",
    de = "VM03 SURFER",
    it = "MN03 SURF",
    es = "MO03 SURF",
),

    "After the fifth gym." to
        Tr(
    ja = "5つめの ジムの あと。",
    fr = "Après la cinquième ARENE.",
    de = "Nach der fünften ARENA.",
    it = "Dopo la quinta PALESTRA.",
    es = "Tras el quinto GIMNASIO.",
),

    "WALLY's father in PETALBURG CITY, after you beat NORMAN." to
        Tr(
    ja = "センリに かった あと トウカシティの ミツルの おとうさん。",
    fr = "Le père de TIMMY à CLEMENTI-VILLE, après votre victoire contre NORMAN.",
    de = "HEIKOs Vater in BLÜTENBURG CITY, nachdem du NORMAN besiegt hast.",
    it = "Il padre di LINO a PETALIPOLI, dopo che hai battuto NORMAN.",
    es = "El padre de BLASCO en CIUDAD PETALIA, tras vencer a NORMAN.",
),

    "HM04 STRENGTH" to
        Tr(
    ja = "ひでんマシン04 かいりき",
    fr = "CS04 FORCE",
    de = "VM04 STÄRKE",
    it = "MN04 FORZA",
    es = "MO04 FUERZA",
),

    "The tunnel east of RUSTBORO CITY." to
        Tr(
    ja = "カナズミシティの ひがしの トンネル。",
    fr = "Le tunnel à l'est de MEROUVILLE.",
    de = "Der Tunnel östlich von METAROST CITY.",
    it = "Il tunnel a est di FERRUGIPOLI.",
    es = "El túnel al este de CIUDAD FÉRRICA.",
),

    "WANDA's boyfriend in RUSTURF TUNNEL, once you break the boulder there with ROCK SMASH." to
        Tr(
    ja = "カナシダトンネルの いわを いわくだきで こわした あと ミチルの こいびと。",
    fr = "Le petit ami de SYLVIE dans le TUNNEL MERAZON, une fois le rocher brisé avec ECLATE-ROC.",
    de = "HEIKEs Freund im METAFLURTUNNEL, wenn du dort den Felsen mit ZERTRÜMMERER zerschlägst.",
    it = "Il ragazzo di LINDA nel TUNNEL MENFERRO, dopo che hai rotto il masso con SPACCAROCCIA.",
    es = "El novio de CLARA en el TÚNEL FERVERGAL, cuando rompas la roca con GOLPE ROCA.",
),

    "HM05 FLASH" to
        Tr(
    ja = "ひでんマシン05 フラッシュ",
    fr = "CS05 FLASH",
    de = "VM05 BLITZ",
    it = "MN05 FLASH",
    es = "MO05 DESTELLO",
),

    "A dark cave." to
        Tr(
    ja = "くらい どうくつ。",
    fr = "Une grotte sombre.",
    de = "Eine dunkle Höhle.",
    it = "Una grotta buia.",
    es = "Una cueva oscura.",
),

    "A hiker just inside GRANITE CAVE on DEWFORD's island." to
        Tr(
    ja = "ムロの しまに ある いしのどうくつの いりぐちの やまおとこ。",
    fr = "Un montagnard à l'entrée de la GROTTE GRANITE, sur l'île de MYOKARA.",
    de = "Ein Wanderer gleich am Eingang der GRANITHÖHLE auf der Insel von FAUSTAUHAVEN.",
    it = "Un montanaro appena dentro la GROTTA PIETROSA, sull'isola di BLURUVIA.",
    es = "Un montañero nada más entrar en la CUEVA GRANITO, en la isla de AZULIZA.",
),

    "HM06 ROCK SMASH" to
        Tr(
    ja = "ひでんマシン06 いわくだき",
    fr = "CS06 ECLATE-ROC",
    de = "VM06 ZERTRÜMMERER",
    it = "MN06 SPACCAROCCIA",
    es = "MO06 GOLPE ROCA",
),

    "MAUVILLE CITY." to
        Tr(
    ja = "キンセツシティ。",
    fr = "LAVANDIA.",
    de = "MALVENFROH CITY.",
    it = "CICLAMIPOLI.",
    es = "CIUDAD MALVALONA.",
),

    "The ROCK SMASH GUY in a MAUVILLE CITY house." to
        Tr(
    ja = "キンセツシティの いえに いる いわくだきオヤジ。",
    fr = "Le TYPE ECLATE-ROC, dans une maison de LAVANDIA.",
    de = "Der ZERTRÜMMERER in einem Haus in MALVENFROH CITY.",
    it = "Il TIPO SPACCAROCCIA in una casa di CICLAMIPOLI.",
    es = "El MACHACARROCAS, en una casa de CIUDAD MALVALONA.",
),

    "HM07 WATERFALL" to
        Tr(
    ja = "ひでんマシン07 たきのぼり",
    fr = "CS07 CASCADE",
    de = "VM07 KASKADE",
    it = "MN07 CASCATA",
    es = "MO07 CASCADA",
),

    "Late in the story, SOOTOPOLIS CITY." to
        Tr(
    ja = "ものがたりの おわりごろの ルネシティ。",
    fr = "Tard dans l'histoire, ATALANOPOLIS.",
    de = "Spät in der Geschichte, XENEROVILLE.",
    it = "Verso la fine della storia, CENERIDE.",
    es = "Al final de la historia, ARRECÍPOLIS.",
),

    "WALLACE in SOOTOPOLIS CITY, after the two ancient POKéMON are calmed." to
        Tr(
    ja = "2ひきの こだいの ポケモンが しずまった あと ルネシティの ミクリ。",
    fr = "MARC à ATALANOPOLIS, une fois les deux POKéMON antiques apaisés.",
    de = "WASSILI in XENEROVILLE, sobald die zwei uralten POKéMON beruhigt sind.",
    it = "ADRIANO a CENERIDE, dopo che i due POKéMON antichi si sono calmati.",
    es = "PLUBIO en ARRECÍPOLIS, cuando se calmen los dos POKéMON ancestrales.",
),

    "HM08 DIVE" to
        Tr(
    ja = "ひでんマシン08 ダイビング",
    fr = "CS08 PLONGEE",
    de = "VM08 TAUCHER",
    it = "MN08 SUB",
    es = "MO08 BUCEO",
),

    "MOSSDEEP CITY." to
        Tr(
    ja = "トクサネシティ。",
    fr = "ALGATIA.",
    de = "MOOSBACH CITY.",
    it = "VERDEAZZUPOLI.",
    es = "CIUDAD ALGARIA.",
),

    "STEVEN at his house in MOSSDEEP CITY, after the SPACE CENTER." to
        Tr(
    ja = "うちゅうセンターの あと トクサネシティの いえに いる ダイゴ。",
    fr = "PIERRE chez lui à ALGATIA, après le CENTRE SPATIAL.",
    de = "TROY in seinem Haus in MOOSBACH CITY, nach dem RAUMFAHRTZENTRUM.",
    it = "ROCCO a casa sua a VERDEAZZUPOLI, dopo il CENTRO SPAZIALE.",
    es = "MÁXIMO en su casa de CIUDAD ALGARIA, tras el CENTRO ESPACIAL.",
),

    "SHOPS & SERVICES" to
        Tr(
    ja = "おみせと サービス",
    fr = "BOUTIQUES ET SERVICES",
    de = "LÄDEN & DIENSTE",
    it = "NEGOZI E SERVIZI",
    es = "TIENDAS Y SERVICIOS",
),

    "Evolution stones" to
        Tr(
    ja = "しんかの いし",
    fr = "Pierres d'évolution",
    de = "Entwicklungssteine",
    it = "Pietre evolutive",
    es = "Piedras evolutivas",
),

    "Diving treasure." to
        Tr(
    ja = "ダイビングで みつかる おたから。",
    fr = "Des trésors sous-marins.",
    de = "Schätze vom Meeresgrund.",
    it = "Tesori dei fondali.",
    es = "Tesoros del fondo marino.",
),

    "The TREASURE HUNTER's house on ROUTE 124 swaps shards found by DIVING: RED for a FIRE STONE, YELLOW for THUNDER, BLUE for WATER, GREEN for LEAF. Some lie around too: FIERY PATH (FIRE), ROUTE 119 (LEAF), NEW MAUVILLE (THUNDER), the ABANDONED SHIP (WATER), METEOR FALLS (MOON)." to
        Tr(
    ja = "124ばんすいどうの ハンターの こやで ダイビングで みつけた かけらを こうかん: あかいかけらは ほのおのいし、 きいろいかけらは かみなりのいし、 あおいかけらは みずのいし、 みどりのかけらは リーフのいし。 おちて いる ものも ある: ほのおのぬけみち (ほのお)、 119ばんどうろ (リーフ)、 ニューキンセツ (かみなり)、 すてられぶね (みず)、 りゅうせいのたき (つき)。",
    fr = "Le CHERCHEUR DE TRESORS du CHENAL 124 échange les TESSONS trouvés en PLONGEE : ROUGE contre une PIERRE FEU, JAUNE contre une PIERREFOUDRE, BLEU contre une PIERRE EAU, VERT contre une PIERREPLANTE. On en trouve aussi : CHEMIN ARDENT (FEU), ROUTE 119 (PLANTE), NEW LAVANDIA (FOUDRE), EPAVE (EAU), SITE METEORE (LUNE).",
    de = "Der SCHATZTAUCHER auf ROUTE 124 tauscht beim Tauchen gefundene STÜCKE: PURPUR gegen einen FEUERSTEIN, GELB gegen einen DONNERSTEIN, INDIGO gegen einen WASSERSTEIN, GRÜN gegen einen BLATTSTEIN. Manche liegen auch herum: FEURIGER PFAD (FEUER), ROUTE 119 (BLATT), NEU MALVENFROH (DONNER), SCHIFFSWRACK (WASSER), METEORFÄLLE (MOND).",
    it = "Il SUB CERCATESORI del PERCORSO 124 scambia i COCCI trovati con SUB: ROSSO per una PIETRAFOCAIA, GIALLO per una PIETRATUONO, BLU per una PIETRAIDRICA, VERDE per una PIETRAFOGLIA. Alcune sono in giro: CAMMINO ARDENTE (FOCAIA), PERCORSO 119 (FOGLIA), CICLANOVA (TUONO), VECCHIA NAVE (IDRICA), CASCATE METEORA (LUNARE).",
    es = "El BUSCATESOROS MARINOS de la RUTA 124 cambia las PARTES halladas con BUCEO: ROJA por una PIEDRA FUEGO, AMARILLA por una PIEDRATRUENO, AZUL por una PIEDRA AGUA, VERDE por una PIEDRA HOJA. Otras están por ahí: SENDA ÍGNEA (FUEGO), RUTA 119 (HOJA), MALVALANOVA (TRUENO), NAO ABANDONADA (AGUA), CASCADA METEORO (LUNAR).",
),

    "MOVE DELETER" to
        Tr(
    ja = "わざわすれじいさん",
    fr = "EFFACEUR DE CAPACITES",
    de = "ATTACKEN-VERLERNER",
    it = "ELIMINAMOSSE",
    es = "QUITA-MOVIMIENTOS",
),

    "A house in LILYCOVE CITY." to
        Tr(
    ja = "ミナモシティの いえ。",
    fr = "Une maison à NENUCRIQUE.",
    de = "Ein Haus in SEEGRASULB CITY.",
    it = "Una casa a PORTO ALGHEPOLI.",
    es = "Una casa en CIUDAD CALAGUA.",
),

    "MOVE TUTOR" to
        Tr(
    ja = "わざおしえマニア",
    fr = "MAITRE DES CAPACITES",
    de = "ATTACKEN-HELFER",
    it = "GUIDA MOSSE",
    es = "TUTOR de MOVIMIENTOS",
),

    "A house in FALLARBOR TOWN. Bring a HEART SCALE." to
        Tr(
    ja = "ハジツゲタウンの いえ。 ハートのウロコを もって いこう。",
    fr = "Une maison à AUTEQUIA. Apportez une ECAILLECOEUR.",
    de = "Ein Haus in LAUBWECHSELFELD. Bring eine HERZSCHUPPE mit.",
    it = "Una casa a BRUNIFOGLIA. Porta una SQUAMA CUORE.",
    es = "Una casa en PUEBLO PARDAL. Lleva una ESCAMA CORAZÓN.",
),

    "CASTFORM" to
        Tr(
    ja = "ポワルン",
    fr = "MORPHEO",
    de = "FORMEO",
    it = "CASTFORM",
    es = "CASTFORM",
),

    "A research building." to
        Tr(
    ja = "けんきゅうしせつ。",
    fr = "Un centre de recherche.",
    de = "Ein Forschungsgebäude.",
    it = "Un edificio di ricerca.",
    es = "Un edificio de investigación.",
),

    "The WEATHER INSTITUTE on ROUTE 119 gives it to you after you drive TEAM AQUA out." to
        Tr(
    ja = "119ばんどうろの てんきけんきゅうじょで アクアだんを おいはらった あとに もらえる。",
    fr = "Le CENTRE METEO de la ROUTE 119 vous le donne une fois la TEAM AQUA chassée.",
    de = "Das KLIMA-INSTITUT auf ROUTE 119 gibt es dir, nachdem du TEAM AQUA vertrieben hast.",
    it = "L'ISTITUTO METEO del PERCORSO 119 te lo dà dopo che hai cacciato il TEAM IDRO.",
    es = "El INSTITUTO METEOROLÓGICO de la RUTA 119 te lo da tras echar al EQUIPO AQUA.",
),

    "WYNAUT (egg)" to
        Tr(
    ja = "ソーナノ (タマゴ)",
    fr = "OKEOKE (ŒUF)",
    de = "ISSO (EI)",
    it = "WYNAUT (UOVO)",
    es = "WYNAUT (HUEVO)",
),

    "A hot-spring town." to
        Tr(
    ja = "おんせんの まち。",
    fr = "Un village thermal.",
    de = "Ein Ort mit heißen Quellen.",
    it = "Un paese termale.",
    es = "Un pueblo de aguas termales.",
),

    "An old woman in LAVARIDGE TOWN." to
        Tr(
    ja = "フエンタウンの おばあさん。",
    fr = "Une vieille dame à VERMILAVA.",
    de = "Eine alte Frau in BAD LAVASTADT.",
    it = "Un'anziana a CUORDILAVA.",
    es = "Una anciana en PUEBLO LAVACALDA.",
),

    "LILEEP / ANORITH" to
        Tr(
    ja = "リリーラ / アノプス",
    fr = "LILIA / ANORITH",
    de = "LILIEP / ANORITH",
    it = "LILEEP / ANORITH",
    es = "LILEEP / ANORITH",
),

    "A tower in the desert." to
        Tr(
    ja = "さばくの とう。",
    fr = "Une tour dans le désert.",
    de = "Ein Turm in der Wüste.",
    it = "Una torre nel deserto.",
    es = "Una torre en el desierto.",
),

    "Pick the ROOT or CLAW FOSSIL at the top of the MIRAGE TOWER in the ROUTE 111 desert; DEVON CORP. 2F in RUSTBORO CITY revives it." to
        Tr(
    ja = "111ばんどうろの さばくに ある げんえいのとうの てっぺんで ねっこのカセキか ツメのカセキを えらぶ。 カナズミシティの デボンコーポレーション 2かいで ふっかつ して もらえる。",
    fr = "Prenez le FOSS. RACINE ou le FOSS. GRIFFE au sommet de la TOUR MIRAGE, dans le désert de la ROUTE 111 ; le 1er étage de DEVON à MEROUVILLE le ranime.",
    de = "Nimm oben im WUNDERTURM in der Wüste auf ROUTE 111 das WURZELFOSSIL oder das KLAUENFOSSIL; im 1. Stock der DEVON CORPORATION in METAROST CITY wird es wiederbelebt.",
    it = "Prendi il RADIFOSSILE o il FOSSILUNGHIA in cima alla TORRE MIRAGGIO, nel deserto del PERCORSO 111; al 1º piano della DEVON SpA a FERRUGIPOLI lo rianimano.",
    es = "Coge el FÓSIL RAÍZ o el FÓSIL GARRA en lo alto de la TORRE ESPEJISMO, en el desierto de la RUTA 111; en la planta 1 de DEVON S.A., en CIUDAD FÉRRICA, lo reviven.",
),

    "BELDUM" to
        Tr(
    ja = "ダンバル",
    fr = "TERHAL",
    de = "TANHEL",
    it = "BELDUM",
    es = "BELDUM",
),

    "Post-game." to
        Tr(
    ja = "エンディングの あと。",
    fr = "Après l'aventure principale.",
    de = "Nach dem Abspann.",
    it = "Dopo i titoli di coda.",
    es = "Tras terminar la historia.",
),

    "STEVEN's house in MOSSDEEP CITY, after the HALL OF FAME." to
        Tr(
    ja = "でんどういりの あと トクサネシティの ダイゴの いえ。",
    fr = "La maison de PIERRE à ALGATIA, après le PANTHEON DES DRESSEURS.",
    de = "TROYS Haus in MOOSBACH CITY, nach der RUHMESHALLE.",
    it = "La casa di ROCCO a VERDEAZZUPOLI, dopo la SALA d'ONORE.",
    es = "La casa de MÁXIMO en CIUDAD ALGARIA, tras el HALL de la FAMA.",
),

    "CHIKORITA / CYNDAQUIL / TOTODILE" to
        Tr(
    ja = "チコリータ / ヒノアラシ / ワニノコ",
    fr = "GERMIGNON / HERICENDRE / KAIMINUS",
    de = "ENDIVIE / FEURIGEL / KARNIMANI",
    it = "CHIKORITA / CYNDAQUIL / TOTODILE",
    es = "CHIKORITA / CYNDAQUIL / TOTODILE",
),

    "Post-game, and a full HOENN DEX." to
        Tr(
    ja = "エンディングの あと。 ホウエンずかんを かんせい させて。",
    fr = "Après l'aventure, avec le POKéDEX de HOENN complet.",
    de = "Nach dem Abspann, mit vollem HOENN-POKéDEX.",
    it = "Dopo i titoli di coda, con il POKéDEX di HOENN completo.",
    es = "Tras la historia, con la POKéDEX de HOENN completa.",
),

    "After the HALL OF FAME, catch every HOENN POKéMON (not JIRACHI or DEOXYS); PROF. BIRCH then lets you pick one." to
        Tr(
    ja = "でんどういりの あと ホウエンの ポケモンを ぜんぶ つかまえる (ジラーチと デオキシスは のぞく)。 すると オダマキはかせが 1ぴき えらばせて くれる。",
    fr = "Après le PANTHEON DES DRESSEURS, attrapez tous les POKéMON de HOENN (sauf JIRACHI et DEOXYS) ; le PROF. SEKO vous laisse alors en choisir un.",
    de = "Fang nach der RUHMESHALLE alle POKéMON aus HOENN (außer JIRACHI und DEOXYS); dann lässt PROF. BIRK dich eines wählen.",
    it = "Dopo la SALA d'ONORE, cattura tutti i POKéMON di HOENN (tranne JIRACHI e DEOXYS); poi il PROF. BIRCH te ne fa scegliere uno.",
    es = "Tras el HALL de la FAMA, atrapa todos los POKéMON de HOENN (salvo JIRACHI y DEOXYS); luego el PROF. ABEDUL te deja elegir uno.",
),

    "LEGENDARY POKéMON" to
        Tr(
    ja = "でんせつの ポケモン",
    fr = "POKéMON LEGENDAIRES",
    de = "LEGENDÄRE POKéMON",
    it = "POKéMON LEGGENDARI",
    es = "POKéMON LEGENDARIOS",
),

    "RAYQUAZA" to
        Tr(
    ja = "レックウザ",
    fr = "RAYQUAZA",
    de = "RAYQUAZA",
    it = "RAYQUAZA",
    es = "RAYQUAZA",
),

    "A tower in the sea near PACIFIDLOG TOWN." to
        Tr(
    ja = "キナギタウンの ちかくの うみに たつ とう。",
    fr = "Une tour en mer près de PACIFIVILLE.",
    de = "Ein Turm im Meer bei FLOSSBRUNN.",
    it = "Una torre in mare vicino a OROCEA.",
    es = "Una torre en el mar cerca de PUEBLO OROMAR.",
),

    "The top of the SKY PILLAR on ROUTE 131, once the story's SOOTOPOLIS CITY crisis is over. Some floors crack: ride the MACH BIKE across them." to
        Tr(
    ja = "ルネシティの じけんが おわった あと 131ばんすいどうの そらのはしらの てっぺん。 ひびの はいった ゆかは マッハじてんしゃで わたろう。",
    fr = "Au sommet du PILIER CELESTE (CHENAL 131), une fois la crise d'ATALANOPOLIS terminée. Certains sols se fissurent : traversez-les en VELO COURSE.",
    de = "Ganz oben im HIMMELTURM auf ROUTE 131, wenn die Krise in XENEROVILLE vorbei ist. Manche Böden brechen: Fahr mit dem EILRAD darüber.",
    it = "In cima alla TORRE dei CIELI sul PERCORSO 131, finita la crisi di CENERIDE. Alcuni pavimenti si crepano: attraversali con la BICI CORSA.",
    es = "En lo alto del PILAR CELESTE, en la RUTA 131, cuando acabe la crisis de ARRECÍPOLIS. Algunos suelos se agrietan: crúzalos con la BICI CARRERA.",
),

    "GROUDON / KYOGRE" to
        Tr(
    ja = "グラードン / カイオーガ",
    fr = "GROUDON / KYOGRE",
    de = "GROUDON / KYOGRE",
    it = "GROUDON / KYOGRE",
    es = "GROUDON / KYOGRE",
),

    "Post-game - watch the weather reports." to
        Tr(
    ja = "エンディングの あと。 てんきよほうに ちゅうもく。",
    fr = "Après l'aventure : suivez la météo.",
    de = "Nach dem Abspann. Achte auf den Wetterbericht.",
    it = "Dopo i titoli di coda: segui il meteo.",
    es = "Tras la historia: atento al parte meteorológico.",
),

    "After the HALL OF FAME, a scientist at the WEATHER INSTITUTE reports a drought or heavy rain on some route. A drought leads to TERRA CAVE (GROUDON), heavy rain to MARINE CAVE underwater (KYOGRE, use DIVE)." to
        Tr(
    ja = "でんどういりの あと てんきけんきゅうじょの けんきゅういんが どこかの どうろの ひでりや おおあめを おしえて くれる。 ひでりなら りくのどうくつ (グラードン)、 おおあめなら うみの なかの うみのどうくつ (カイオーガ、 ダイビングを つかう)。",
    fr = "Après le PANTHEON DES DRESSEURS, un chercheur du CENTRE METEO signale une sécheresse ou de fortes pluies sur une route. La sécheresse mène à la GROTTE TERRA (GROUDON), les pluies à la GROTTE MARINE sous l'eau (KYOGRE, avec PLONGEE).",
    de = "Nach der RUHMESHALLE meldet ein Forscher im KLIMA-INSTITUT eine Dürre oder Starkregen auf einer Route. Dürre führt zur TERRAHÖHLE (GROUDON), Starkregen zur OZEANHÖHLE unter Wasser (KYOGRE, mit TAUCHER).",
    it = "Dopo la SALA d'ONORE, uno scienziato dell'ISTITUTO METEO segnala siccità o piogge forti su un percorso. La siccità porta alla GROTTA TERRA (GROUDON), la pioggia alla GROTTA MARE sott'acqua (KYOGRE, usa SUB).",
    es = "Tras el HALL de la FAMA, un científico del INSTITUTO METEOROLÓGICO avisa de sequía o lluvias fuertes en alguna ruta. La sequía lleva a la CUEVA TERRENA (GROUDON); las lluvias, a la CUEVA MARINA bajo el agua (KYOGRE, usa BUCEO).",
),

    "REGIROCK / REGICE / REGISTEEL" to
        Tr(
    ja = "レジロック / レジアイス / レジスチル",
    fr = "REGIROCK / REGICE / REGISTEEL",
    de = "REGIROCK / REGICE / REGISTEEL",
    it = "REGIROCK / REGICE / REGISTEEL",
    es = "REGIROCK / REGICE / REGISTEEL",
),

    "It starts under the sea, with two particular POKéMON." to
        Tr(
    ja = "うみの そこで はじまる。 とくべつな 2ひきの ポケモンが ひつよう。",
    fr = "Ça commence sous la mer, avec deux POKéMON précis.",
    de = "Es beginnt unter dem Meer, mit zwei bestimmten POKéMON.",
    it = "Inizia sotto il mare, con due POKéMON precisi.",
    es = "Empieza bajo el mar, con dos POKéMON concretos.",
),

    "First open the doors: put WAILORD first and RELICANTH last in your party and read the braille in the SEALED CHAMBER (DIVE on ROUTE 134). Then, after reading each ruin's braille: DESERT RUINS (ROUTE 111) - use ROCK SMASH; ANCIENT TOMB (ROUTE 120) - use FLASH; ISLAND CAVE (ROUTE 105) - walk one full lap along the walls." to
        Tr(
    ja = "まず とびらを ひらく: てもちの せんとうに ホエルオー、 さいごに ジーランスを いれて おふれのせきしつ (134ばんすいどうで ダイビング) の てんじを よむ。 つぎに それぞれの いせきの てんじを よんだ あと: さばくいせき (111ばんどうろ) は いわくだき、 こだいづか (120ばんどうろ) は フラッシュ、 こじまのよこあな (105ばんすいどう) は かべに そって 1しゅう あるく。",
    fr = "Ouvrez d'abord les portes : WAILORD en tête et RELICANTH en dernier dans l'équipe, lisez le braille du SANCTUAIRE (PLONGEE au CHENAL 134). Puis, après avoir lu le braille de chaque ruine : RUINES DESERT (ROUTE 111), utilisez ECLATE-ROC ; TOMBEAU ANTIQUE (ROUTE 120), FLASH ; GROTTE ISLAND (CHENAL 105), faites un tour complet le long des murs.",
    de = "Öffne zuerst die Türen: WAILORD an erster und RELICANTH an letzter Stelle im Team, dann lies die Blindenschrift in der SIEGELKAMMER (TAUCHER auf ROUTE 134). Lies danach in jeder Kammer zuerst die Blindenschrift. In der WÜSTENRUINE (ROUTE 111) setzt du ZERTRÜMMERER ein, im GRABMAL (ROUTE 120) BLITZ, und in der INSELHÖHLE (ROUTE 105) läufst du einmal ganz an den Wänden entlang.",
    it = "Prima apri le porte: WAILORD primo e RELICANTH ultimo in squadra, poi leggi il Braille nella SALA INCISA (SUB sul PERCORSO 134). Poi, dopo aver letto il Braille di ogni rovina: ROVINE SABBIOSE (PERCORSO 111) - usa SPACCAROCCIA; TOMBA ANTICA (PERCORSO 120) - FLASH; GROTTA INSULARE (PERCORSO 105) - fai un giro completo lungo le pareti.",
    es = "Primero abre las puertas: WAILORD el primero y RELICANTH el último del equipo, y lee el braille de la CÁMARA SELLADA (BUCEO en la RUTA 134). Después, tras leer el braille de cada ruina: RUINAS DESIERTO (RUTA 111), usa GOLPE ROCA; TUMBA ANTIGUA (RUTA 120), DESTELLO; CUEVA INSULAR (RUTA 105), da una vuelta entera junto a las paredes.",
),

    "LATIAS / LATIOS" to
        Tr(
    ja = "ラティアス / ラティオス",
    fr = "LATIAS / LATIOS",
    de = "LATIAS / LATIOS",
    it = "LATIAS / LATIOS",
    es = "LATIAS / LATIOS",
),

    "Post-game, at home." to
        Tr(
    ja = "エンディングの あと、 いえで。",
    fr = "Après l'aventure, à la maison.",
    de = "Nach dem Abspann, zu Hause.",
    it = "Dopo i titoli di coda, a casa.",
    es = "Tras la historia, en casa.",
),

    "After the HALL OF FAME, go home: a TV news flash asks the colour. RED makes LATIAS roam HOENN, BLUE makes LATIOS." to
        Tr(
    ja = "でんどういりの あと いえに かえると テレビの ニュースで いろを きかれる。 あかなら ラティアス、 あおなら ラティオスが ホウエンを かけまわる。",
    fr = "Après le PANTHEON DES DRESSEURS, rentrez chez vous : un flash info à la télé demande une couleur. ROUGE fait errer LATIAS dans HOENN, BLEU LATIOS.",
    de = "Geh nach der RUHMESHALLE nach Hause: Eine Eilmeldung im Fernsehen fragt nach der Farbe. Bei ROT streift LATIAS durch HOENN, bei BLAU LATIOS.",
    it = "Dopo la SALA d'ONORE, torna a casa: un notiziario in TV chiede il colore. ROSSO fa vagare LATIAS per HOENN, BLU LATIOS.",
    es = "Tras el HALL de la FAMA, vuelve a casa: un avance informativo en la tele pregunta el color. ROJO hace que LATIAS vague por HOENN; AZUL, LATIOS.",
),

    "KECLEON" to
        Tr(
    ja = "カクレオン",
    fr = "KECLEON",
    de = "KECLEON",
    it = "KECLEON",
    es = "KECLEON",
),

    "You can't see it." to
        Tr(
    ja = "すがたが みえない。",
    fr = "Il est invisible.",
    de = "Man sieht es nicht.",
    it = "Non si vede.",
    es = "No se ve.",
),

    "Invisible ones sit on ROUTES 119 and 120 and in FORTREE CITY. The DEVON SCOPE reveals them." to
        Tr(
    ja = "119ばんどうろと 120ばんどうろ、 ヒワマキシティに みえない カクレオンが いる。 デボンスコープで すがたが みえる。",
    fr = "Des KECLEON invisibles se cachent sur les ROUTES 119 et 120 et à CIMETRONELLE. Le DEVON SCOPE les révèle.",
    de = "Unsichtbare sitzen auf ROUTE 119 und 120 und in BAUMHAUSEN CITY. Der DEVON-SCOPE macht sie sichtbar.",
    it = "Ce ne sono di invisibili sui PERCORSI 119 e 120 e a FORESTOPOLI. Il DEVONSCOPIO li rivela.",
    es = "Hay algunos invisibles en las RUTAS 119 y 120 y en CIUDAD ARBORADA. El DETECTOR DEVON los revela.",
),

    "EARLY GAME" to
        Tr(
    ja = "はじめの ほう",
    fr = "DÉBUT DU JEU",
    de = "SPIELBEGINN",
    it = "INIZIO",
    es = "PRINCIPIO",
),

    "How do I get to DEWFORD TOWN?" to
        Tr(
    ja = "ムロタウンへの いきかたは?",
    fr = "Comment aller au VILLAGE MYOKARA ?",
    de = "Wie komme ich nach FAUSTAUHAVEN?",
    it = "Come arrivo a BLURUVIA?",
    es = "¿Cómo llego a PUEBLO AZULIZA?",
),

    "An old sailor lost his pet." to
        Tr(
    ja = "ふるい ふなのりが ペットを なくした。",
    fr = "Un vieux marin a perdu son compagnon.",
    de = "Ein alter Seebär hat sein Haustier verloren.",
    it = "Un vecchio marinaio ha perso il suo animale.",
    es = "Un viejo marinero ha perdido a su mascota.",
),

    "MR. BRINEY sails you from his cottage on ROUTE 104 once you've rescued his PEEKO from TEAM AQUA in RUSTURF TUNNEL." to
        Tr(
    ja = "カナシダトンネルで アクアだんから ピーコちゃんを たすけると 104ばんどうろの こやから ハギろうじんが ふねで つれて いって くれる。",
    fr = "M. MARCO vous emmène en bateau depuis son cottage de la ROUTE 104 une fois son PIKO sauvé de la TEAM AQUA dans le TUNNEL MERAZON.",
    de = "MR. BRACK bringt dich von seiner Hütte auf ROUTE 104 mit dem Boot hin, sobald du sein PECKO im METAFLURTUNNEL vor TEAM AQUA gerettet hast.",
    it = "Il SIG. MARINO ti porta in barca dal suo cottage sul PERCORSO 104 dopo che hai salvato il suo PEEKO dal TEAM IDRO nel TUNNEL MENFERRO.",
    es = "El SR. ARENQUE te lleva en barco desde su casa de la RUTA 104 cuando rescatas a su PEEKO del EQUIPO AQUA en el TÚNEL FERVERGAL.",
),

    "Where are the stolen DEVON GOODS?" to
        Tr(
    ja = "ぬすまれた デボンのにもつは どこ?",
    fr = "Où est le PACK DEVON volé ?",
    de = "Wo sind die gestohlenen DEVON-WAREN?",
    it = "Dov'è la MERCE DEVON rubata?",
    es = "¿Dónde están las PIEZAS DEVON robadas?",
),

    "Follow the thief east." to
        Tr(
    ja = "どろぼうを おって ひがしへ。",
    fr = "Suivez le voleur vers l'est.",
    de = "Folge dem Dieb nach Osten.",
    it = "Segui il ladro verso est.",
    es = "Sigue al ladrón hacia el este.",
),

    "A TEAM AQUA grunt fled into RUSTURF TUNNEL, east of RUSTBORO CITY. Beat him there." to
        Tr(
    ja = "アクアだんの したっぱが カナズミシティの ひがしの カナシダトンネルに にげこんだ。 そこで たおそう。",
    fr = "Un SBIRE de la TEAM AQUA s'est enfui dans le TUNNEL MERAZON, à l'est de MEROUVILLE. Battez-le là-bas.",
    de = "Ein RÜPEL von TEAM AQUA ist in den METAFLURTUNNEL östlich von METAROST CITY geflohen. Besiege ihn dort.",
    it = "Una RECLUTA del TEAM IDRO è fuggita nel TUNNEL MENFERRO, a est di FERRUGIPOLI. Battila lì.",
    es = "Un SOLDADO del EQUIPO AQUA huyó al TÚNEL FERVERGAL, al este de CIUDAD FÉRRICA. Derrótalo allí.",
),

    "PETALBURG CITY's gym won't let me in" to
        Tr(
    ja = "トウカシティの ジムに はいれない",
    fr = "L'ARENE de CLEMENTI-VILLE me refuse l'entrée",
    de = "Die ARENA in BLÜTENBURG CITY lässt mich nicht rein",
    it = "La PALESTRA di PETALIPOLI non mi fa entrare",
    es = "No me dejan entrar al GIMNASIO de CIUDAD PETALIA",
),

    "Come back with more badges." to
        Tr(
    ja = "もっと バッジを あつめて から。",
    fr = "Revenez avec plus de badges.",
    de = "Komm mit mehr Orden wieder.",
    it = "Torna con più medaglie.",
    es = "Vuelve con más medallas.",
),

    "Your father NORMAN battles you once you have four badges." to
        Tr(
    ja = "バッジが 4こ あれば おとうさんの センリが たたかって くれる。",
    fr = "Votre père NORMAN vous affronte dès que vous avez quatre badges.",
    de = "Dein Vater NORMAN kämpft gegen dich, sobald du vier Orden hast.",
    it = "Tuo padre NORMAN ti sfida quando hai quattro medaglie.",
    es = "Tu padre NORMAN lucha contigo cuando tengas cuatro medallas.",
),

    "MID GAME" to
        Tr(
    ja = "なかごろ",
    fr = "MILIEU DU JEU",
    de = "SPIELMITTE",
    it = "METÀ GIOCO",
    es = "MITAD",
),

    "TEAM MAGMA blocks the cable car on ROUTE 112" to
        Tr(
    ja = "112ばんどうろの ロープウェイを マグマだんが ふさいで いる",
    fr = "La TEAM MAGMA bloque le TELEPHERIQUE de la ROUTE 112",
    de = "TEAM MAGMA versperrt die SEILBAHN auf ROUTE 112",
    it = "Il TEAM MAGMA blocca la FUNIVIA sul PERCORSO 112",
    es = "El EQUIPO MAGMA bloquea el TELEFÉRICO de la RUTA 112",
),

    "Go around the mountain." to
        Tr(
    ja = "やまを まわりこもう。",
    fr = "Faites le tour de la montagne.",
    de = "Geh um den Berg herum.",
    it = "Fai il giro della montagna.",
    es = "Rodea la montaña.",
),

    "They leave after the scene at METEOR FALLS - go north from MAUVILLE CITY on ROUTE 111, then west on ROUTE 113 to FALLARBOR TOWN and ROUTE 114." to
        Tr(
    ja = "りゅうせいのたきの できごとの あとで いなくなる。 キンセツシティから 111ばんどうろを きたへ、 113ばんどうろを にしへ すすみ ハジツゲタウンと 114ばんどうろへ。",
    fr = "Ils partent après la scène du SITE METEORE : allez au nord de LAVANDIA par la ROUTE 111, puis à l'ouest par la ROUTE 113 vers AUTEQUIA et la ROUTE 114.",
    de = "Sie ziehen nach der Szene bei den METEORFÄLLEN ab. Geh von MALVENFROH CITY über ROUTE 111 nach Norden, dann über ROUTE 113 nach Westen nach LAUBWECHSELFELD und zu ROUTE 114.",
    it = "Se ne vanno dopo la scena alle CASCATE METEORA: da CICLAMIPOLI vai a nord sul PERCORSO 111, poi a ovest sul PERCORSO 113 fino a BRUNIFOGLIA e al PERCORSO 114.",
    es = "Se van tras la escena de la CASCADA METEORO: desde CIUDAD MALVALONA ve al norte por la RUTA 111 y luego al oeste por la RUTA 113 hasta PUEBLO PARDAL y la RUTA 114.",
),

    "A sandstorm keeps pushing me back on ROUTE 111" to
        Tr(
    ja = "111ばんどうろで すなあらしに おしもどされる",
    fr = "Une tempête de sable me repousse sur la ROUTE 111",
    de = "Ein Sandsturm drängt mich auf ROUTE 111 zurück",
    it = "Una tempesta di sabbia mi respinge sul PERCORSO 111",
    es = "Una tormenta de arena me hace retroceder en la RUTA 111",
),

    "Protect your eyes." to
        Tr(
    ja = "めを まもろう。",
    fr = "Protégez vos yeux.",
    de = "Schütze deine Augen.",
    it = "Proteggi gli occhi.",
    es = "Protégete los ojos.",
),

    "You need the GO-GOGGLES, from your rival in LAVARIDGE TOWN after the fourth badge." to
        Tr(
    ja = "4つめの バッジの あと フエンタウンで ライバルに もらえる ゴーゴーゴーグルが ひつよう。",
    fr = "Il vous faut les LUNET. SABLE, que votre rival donne à VERMILAVA après le quatrième badge.",
    de = "Du brauchst das WÜSTENGLAS, das dir dein Rivale nach dem vierten Orden in BAD LAVASTADT gibt.",
    it = "Ti servono gli OCCHIALONI, che il tuo rivale ti dà a CUORDILAVA dopo la quarta medaglia.",
    es = "Necesitas las GAFAS AISLANTES, que te da tu rival en PUEBLO LAVACALDA tras la cuarta medalla.",
),

    "Something invisible blocks FORTREE CITY's gym" to
        Tr(
    ja = "ヒワマキシティの ジムの まえを みえない なにかが ふさいで いる",
    fr = "Quelque chose d'invisible bloque l'ARENE de CIMETRONELLE",
    de = "Etwas Unsichtbares versperrt die ARENA in BAUMHAUSEN CITY",
    it = "Qualcosa di invisibile blocca la PALESTRA di FORESTOPOLI",
    es = "Algo invisible bloquea el GIMNASIO de CIUDAD ARBORADA",
),

    "Look east of FORTREE CITY." to
        Tr(
    ja = "ヒワマキシティの ひがしを さがそう。",
    fr = "Cherchez à l'est de CIMETRONELLE.",
    de = "Sieh dich östlich von BAUMHAUSEN CITY um.",
    it = "Cerca a est di FORESTOPOLI.",
    es = "Busca al este de CIUDAD ARBORADA.",
),

    "It's a KECLEON. Get the DEVON SCOPE from STEVEN on ROUTE 120, then use it on the blocked spot." to
        Tr(
    ja = "カクレオンだ。 120ばんどうろで ダイゴから デボンスコープを もらい ふさがれた ばしょで つかおう。",
    fr = "C'est un KECLEON. Obtenez le DEVON SCOPE auprès de PIERRE sur la ROUTE 120, puis utilisez-le devant l'obstacle.",
    de = "Es ist ein KECLEON. Hol dir den DEVON-SCOPE von TROY auf ROUTE 120 und setz ihn an der versperrten Stelle ein.",
    it = "È un KECLEON. Prendi il DEVONSCOPIO da ROCCO sul PERCORSO 120 e usalo nel punto bloccato.",
    es = "Es un KECLEON. Consigue el DETECTOR DEVON de MÁXIMO en la RUTA 120 y úsalo en el sitio bloqueado.",
),

    "LATE GAME" to
        Tr(
    ja = "おわりの ほう",
    fr = "FIN DU JEU",
    de = "SPIELENDE",
    it = "FINALE",
    es = "FINAL",
),

    "How do I get into SOOTOPOLIS CITY?" to
        Tr(
    ja = "ルネシティへの はいりかたは?",
    fr = "Comment entrer à ATALANOPOLIS ?",
    de = "Wie komme ich nach XENEROVILLE?",
    it = "Come entro a CENERIDE?",
    es = "¿Cómo entro en ARRECÍPOLIS?",
),

    "From below." to
        Tr(
    ja = "したから。",
    fr = "Par en dessous.",
    de = "Von unten.",
    it = "Da sotto.",
    es = "Desde abajo.",
),

    "It sits inside a crater: DIVE down on ROUTE 126 and surface inside." to
        Tr(
    ja = "クレーターの なかに ある。 126ばんすいどうで ダイビングで もぐり なかで うきあがろう。",
    fr = "Elle est dans un cratère : utilisez PLONGEE au CHENAL 126 et remontez à l'intérieur.",
    de = "Es liegt in einem Krater: Tauch auf ROUTE 126 mit TAUCHER ab und drinnen wieder auf.",
    it = "Si trova in un cratere: usa SUB sul PERCORSO 126 e riemergi all'interno.",
    es = "Está dentro de un cráter: usa BUCEO en la RUTA 126 y sal a la superficie dentro.",
),

    "SOOTOPOLIS CITY's gym is closed" to
        Tr(
    ja = "ルネシティの ジムが しまって いる",
    fr = "L'ARENE d'ATALANOPOLIS est fermée",
    de = "Die ARENA in XENEROVILLE ist geschlossen",
    it = "La PALESTRA di CENERIDE è chiusa",
    es = "El GIMNASIO de ARRECÍPOLIS está cerrado",
),

    "Someone in SOOTOPOLIS CITY knows what to do." to
        Tr(
    ja = "ルネシティの だれかが しって いる。",
    fr = "Quelqu'un à ATALANOPOLIS sait quoi faire.",
    de = "Jemand in XENEROVILLE weiß, was zu tun ist.",
    it = "Qualcuno a CENERIDE sa cosa fare.",
    es = "Alguien en ARRECÍPOLIS sabe qué hacer.",
),

    "Calm the two ancient POKéMON first: WALLACE sends you to the SKY PILLAR on ROUTE 131." to
        Tr(
    ja = "まず 2ひきの こだいの ポケモンを しずめよう。 ミクリが 131ばんすいどうの そらのはしらへ いかせて くれる。",
    fr = "Apaisez d'abord les deux POKéMON antiques : MARC vous envoie au PILIER CELESTE (CHENAL 131).",
    de = "Beruhige zuerst die zwei uralten POKéMON: WASSILI schickt dich zum HIMMELTURM auf ROUTE 131.",
    it = "Prima calma i due POKéMON antichi: ADRIANO ti manda alla TORRE dei CIELI sul PERCORSO 131.",
    es = "Primero calma a los dos POKéMON ancestrales: PLUBIO te envía al PILAR CELESTE de la RUTA 131.",
),

    "How do I reach EVER GRANDE CITY?" to
        Tr(
    ja = "サイユウシティへの いきかたは?",
    fr = "Comment aller à ETERNARA ?",
    de = "Wie erreiche ich PRACHTPOLIS CITY?",
    it = "Come raggiungo IRIDOPOLI?",
    es = "¿Cómo llego a CIUDAD COLOSALIA?",
),

    "Go up." to
        Tr(
    ja = "うえへ。",
    fr = "Montez.",
    de = "Nach oben.",
    it = "Sali.",
    es = "Sube.",
),

    "It's up a waterfall: you need HM07 WATERFALL (from WALLACE) and the RAIN BADGE." to
        Tr(
    ja = "たきの うえに ある。 ひでんマシン07 たきのぼり (ミクリから) と レインバッジが ひつよう。",
    fr = "Elle est en haut d'une cascade : il faut la CS07 CASCADE (de MARC) et le BADGE PLUIE.",
    de = "Es liegt oberhalb eines Wasserfalls: Du brauchst VM07 KASKADE (von WASSILI) und den SCHAUERORDEN.",
    it = "È in cima a una cascata: servono la MN07 CASCATA (da ADRIANO) e la MEDAGLIA PIOGGIA.",
    es = "Está en lo alto de una cascada: necesitas la MO07 CASCADA (de PLUBIO) y la MEDALLA LLUVIA.",
),

    "LEADER ROXANNE" to
        Tr(
    ja = "ジムリーダー ツツジ",
    fr = "CHAMPION ROXANNE",
    de = "ARENALEITERIN FELIZIA",
    it = "CAPOPALESTRA PETRA",
    es = "LÍDER PETRA",
),

    "RUSTBORO CITY GYM" to
        Tr(
    ja = "カナズミジム",
    fr = "ARENE DE MEROUVILLE",
    de = "ARENA VON METAROST CITY",
    it = "PALESTRA DI FERRUGIPOLI",
    es = "GIMNASIO DE CIUDAD FÉRRICA",
),

    "LEADER BRAWLY" to
        Tr(
    ja = "ジムリーダー トウキ",
    fr = "CHAMPION BASTIEN",
    de = "ARENALEITER KAMILLO",
    it = "CAPOPALESTRA RUDI",
    es = "LÍDER MARCIAL",
),

    "DEWFORD TOWN GYM" to
        Tr(
    ja = "ムロジム",
    fr = "ARENE DU VILLAGE MYOKARA",
    de = "ARENA VON FAUSTAUHAVEN",
    it = "PALESTRA DI BLURUVIA",
    es = "GIMNASIO DE PUEBLO AZULIZA",
),

    "LEADER WATTSON" to
        Tr(
    ja = "ジムリーダー テッセン",
    fr = "CHAMPION VOLTERE",
    de = "ARENALEITER WALTER",
    it = "CAPOPALESTRA WALTER",
    es = "LÍDER ERICO",
),

    "MAUVILLE CITY GYM" to
        Tr(
    ja = "キンセツジム",
    fr = "ARENE DE LAVANDIA",
    de = "ARENA VON MALVENFROH CITY",
    it = "PALESTRA DI CICLAMIPOLI",
    es = "GIMNASIO DE CIUDAD MALVALONA",
),

    "LEADER FLANNERY" to
        Tr(
    ja = "ジムリーダー アスナ",
    fr = "CHAMPION ADRIANE",
    de = "ARENALEITERIN FLAVIA",
    it = "CAPOPALESTRA FIAMMETTA",
    es = "LÍDER CANDELA",
),

    "LAVARIDGE TOWN GYM" to
        Tr(
    ja = "フエンジム",
    fr = "ARENE DE VERMILAVA",
    de = "ARENA VON BAD LAVASTADT",
    it = "PALESTRA DI CUORDILAVA",
    es = "GIMNASIO DE PUEBLO LAVACALDA",
),

    "LEADER NORMAN" to
        Tr(
    ja = "ジムリーダー センリ",
    fr = "CHAMPION NORMAN",
    de = "ARENALEITER NORMAN",
    it = "CAPOPALESTRA NORMAN",
    es = "LÍDER NORMAN",
),

    "PETALBURG CITY GYM" to
        Tr(
    ja = "トウカジム",
    fr = "ARENE DE CLEMENTI-VILLE",
    de = "ARENA VON BLÜTENBURG CITY",
    it = "PALESTRA DI PETALIPOLI",
    es = "GIMNASIO DE CIUDAD PETALIA",
),

    "LEADER WINONA" to
        Tr(
    ja = "ジムリーダー ナギ",
    fr = "CHAMPION ALIZEE",
    de = "ARENALEITERIN WIBKE",
    it = "CAPOPALESTRA ALICE",
    es = "LÍDER ALANA",
),

    "FORTREE CITY GYM" to
        Tr(
    ja = "ヒワマキジム",
    fr = "ARENE DE CIMETRONELLE",
    de = "ARENA VON BAUMHAUSEN CITY",
    it = "PALESTRA DI FORESTOPOLI",
    es = "GIMNASIO DE CIUDAD ARBORADA",
),

    "LEADERS TATE AND LIZA" to
        Tr(
    ja = "ジムリーダー フウと ラン",
    fr = "CHAMPIONS LEVY ET TATIA",
    de = "ARENALEITER BEN UND SVENJA",
    it = "CAPIPALESTRA TELL E PAT",
    es = "LÍDERES VITO Y LETI",
),

    "MOSSDEEP CITY GYM" to
        Tr(
    ja = "トクサネジム",
    fr = "ARENE D'ALGATIA",
    de = "ARENA VON MOOSBACH CITY",
    it = "PALESTRA DI VERDEAZZUPOLI",
    es = "GIMNASIO DE CIUDAD ALGARIA",
),

    "LEADER JUAN" to
        Tr(
    ja = "ジムリーダー アダン",
    fr = "CHAMPION JUAN",
    de = "ARENALEITER JUAN",
    it = "CAPOPALESTRA RODOLFO",
    es = "LÍDER GALANO",
),

    "SOOTOPOLIS CITY GYM" to
        Tr(
    ja = "ルネジム",
    fr = "ARENE D'ATALANOPOLIS",
    de = "ARENA VON XENEROVILLE",
    it = "PALESTRA DI CENERIDE",
    es = "GIMNASIO DE ARRECÍPOLIS",
),

    "ELITE FOUR SIDNEY" to
        Tr(
    ja = "してんのう カゲツ",
    fr = "CONSEIL 4 DAMIEN",
    de = "TOP VIER ULRICH",
    it = "SUPERQUATTRO FOSCO",
    es = "ALTO MANDO SIXTO",
),

    "POKéMON LEAGUE" to
        Tr(
    ja = "ポケモンリーグ",
    fr = "LIGUE POKéMON",
    de = "POKéMON LIGA",
    it = "LEGA POKéMON",
    es = "LIGA POKéMON",
),

    "ELITE FOUR PHOEBE" to
        Tr(
    ja = "してんのう フヨウ",
    fr = "CONSEIL 4 SPECTRA",
    de = "TOP VIER ANTONIA",
    it = "SUPERQUATTRO ESTER",
    es = "ALTO MANDO FÁTIMA",
),

    "ELITE FOUR GLACIA" to
        Tr(
    ja = "してんのう プリム",
    fr = "CONSEIL 4 GLACIA",
    de = "TOP VIER FROSINA",
    it = "SUPERQUATTRO FRIDA",
    es = "ALTO MANDO NÍVEA",
),

    "ELITE FOUR DRAKE" to
        Tr(
    ja = "してんのう ゲンジ",
    fr = "CONSEIL 4 ARAGON",
    de = "TOP VIER DRAGAN",
    it = "SUPERQUATTRO DRAKE",
    es = "ALTO MANDO DRACÓN",
),

    "CHAMPION WALLACE" to
        Tr(
    ja = "チャンピオン ミクリ",
    fr = "MAITRE MARC",
    de = "CHAMP WASSILI",
    it = "CAMPIONE ADRIANO",
    es = "CAMPEÓN PLUBIO",
),

    "PROFESSOR BIRCHS LAB" to
        Tr(
    ja = "オダマキはかせの けんきゅうじょ",
    fr = "le LABO du PROF. SEKO",
    de = "dem LABOR von PROF. BIRK",
    it = "LABORATORIO del PROF. BIRCH",
    es = "el LABORATORIO del PROF. ABEDUL",
),

    "HOUSE 1" to
        Tr(
    ja = "1けんめの いえ",
    fr = "la MAISON 1",
    de = "dem HAUS 1",
    it = "CASA 1",
    es = "la CASA 1",
),

    "HOUSE 2" to
        Tr(
    ja = "2けんめの いえ",
    fr = "la MAISON 2",
    de = "dem HAUS 2",
    it = "CASA 2",
    es = "la CASA 2",
),

    "HOUSE 3" to
        Tr(
    ja = "3けんめの いえ",
    fr = "la MAISON 3",
    de = "dem HAUS 3",
    it = "CASA 3",
    es = "la CASA 3",
),

    "HOUSE 4" to
        Tr(
    ja = "4けんめの いえ",
    fr = "la MAISON 4",
    de = "dem HAUS 4",
    it = "CASA 4",
    es = "la CASA 4",
),

    "GYM" to
        Tr(
    ja = "ジム",
    fr = "l'ARENE",
    de = "der ARENA",
    it = "PALESTRA",
    es = "el GIMNASIO",
),

    "GYM 1F" to
        Tr(
    ja = "ジムの 1かい",
    fr = "le rez-de-chaussée de l'ARENE",
    de = "dem Erdgeschoss der ARENA",
    it = "PALESTRA, piano terra",
    es = "la planta baja del GIMNASIO",
),

    "HALL" to
        Tr(
    ja = "しゅうかいじょ",
    fr = "le CENTRE CULTUREL",
    de = "der HALLE",
    it = "CIRCOLO",
    es = "el CLUB",
),

    "HERB SHOP" to
        Tr(
    ja = "ポケモン かんぽうやく",
    fr = "l'HERBORISTERIE",
    de = "dem KRÄUTERLADEN",
    it = "ERBORISTERIA",
    es = "el HERBOLARIO",
),

    "COZMOS HOUSE" to
        Tr(
    ja = "ソライシはかせの いえ",
    fr = "la maison du PROF. KOSMO",
    de = "dem Haus von PROF. KOSMO",
    it = "casa del PROF. COSMI",
    es = "la casa del PROF. COZMO",
),

    "BATTLE TENT LOBBY" to
        Tr(
    ja = "バトルテントの ロビー",
    fr = "l'accueil de la TENTE DE COMBAT",
    de = "der Lobby des KAMPFCAMPS",
    it = "atrio del TENDONE LOTTA",
    es = "el vestíbulo de la TIENDA de BATALLA",
),

    "WALLYS HOUSE" to
        Tr(
    ja = "ミツルの いえ",
    fr = "la MAISON DE TIMMY",
    de = "HEIKOs HAUS",
    it = "CASA di LINO",
    es = "la CASA DE BLASCO",
),

    "POKéMON FAN CLUB" to
        Tr(
    ja = "ポケモン だいすきクラブ",
    fr = "le FAN CLUB POKéMON",
    de = "dem POKéMON-FANCLUB",
    it = "POKéMON FAN CLUB",
    es = "el CLUB de FANS de POKéMON",
),

    "HARBOR" to
        Tr(
    ja = "みなと",
    fr = "l'EMBARCADERE",
    de = "dem HAFEN",
    it = "PORTO",
    es = "el PUERTO",
),

    "OCEANIC MUSEUM 1F" to
        Tr(
    ja = "はくぶつかんの 1かい",
    fr = "le rez-de-chaussée du MUSEE OCEANOGRAPHIQUE",
    de = "dem Erdgeschoss des OZEANMUSEUMS",
    it = "MUSEO OCEANOGRAFICO, piano terra",
    es = "la planta baja del MUSEO OCEÁNICO",
),

    "BIKE SHOP" to
        Tr(
    ja = "サイクルショップ カゼノ",
    fr = "les CYCLES RODOLPHE",
    de = "RADLAs RADLADEN",
    it = "negozio BICI CLELIO",
    es = "la TIENDA de BICIS",
),

    "FLAT 2 2F" to
        Tr(
    ja = "マンション 2の 2かい",
    fr = "le 1er étage de l'IMMEUBLE 2",
    de = "dem 1. Stock des WOHNHAUSES 2",
    it = "CONDOMINIO 2, 1º piano",
    es = "la planta 1 del EDIFICIO 2",
),

    "DEVON CORP 2F" to
        Tr(
    ja = "デボンコーポレーションの 2かい",
    fr = "le 1er étage de DEVON",
    de = "dem 1. Stock der DEVON CORPORATION",
    it = "DEVON SpA, 1º piano",
    es = "la planta 1 de DEVON S.A.",
),

    "DEVON CORP 3F" to
        Tr(
    ja = "デボンコーポレーションの 3かい",
    fr = "le 2e étage de DEVON",
    de = "dem 2. Stock der DEVON CORPORATION",
    it = "DEVON SpA, 2º piano",
    es = "la planta 2 de DEVON S.A.",
),

    "POKéMON SCHOOL" to
        Tr(
    ja = "トレーナーズスクール",
    fr = "l'ECOLE DE DRESSEURS",
    de = "der TRAINERSCHULE",
    it = "SCUOLA per ALLENATORI",
    es = "la ESCUELA de ENTRENADORES",
),

    "CUTTERS HOUSE" to
        Tr(
    ja = "いあいぎりオヤジの いえ",
    fr = "la MAISON COUPCOUP",
    de = "dem Haus des ZERSCHNEIDERS",
    it = "casa del SIG. TAGLI",
    es = "la CASA del CORTADOR",
),

    "SPACE CENTER 1F" to
        Tr(
    ja = "うちゅうセンターの 1かい",
    fr = "le rez-de-chaussée du CENTRE SPATIAL",
    de = "dem Erdgeschoss des RAUMFAHRTZENTRUMS",
    it = "CENTRO SPAZIALE, piano terra",
    es = "la planta baja del CENTRO ESPACIAL",
),

    "STEVENS HOUSE" to
        Tr(
    ja = "ダイゴの いえ",
    fr = "la maison de PIERRE",
    de = "TROYS Haus",
    it = "casa di ROCCO",
    es = "la casa de MÁXIMO",
),

    "LOTAD AND SEEDOT HOUSE" to
        Tr(
    ja = "ハスボーと タネボーの いえ",
    fr = "la maison NENUPIOT et GRAINIPIOT",
    de = "dem LOTURZEL-und-SAMURZEL-Haus",
    it = "casa LOTAD e SEEDOT",
    es = "la casa LOTAD y SEEDOT",
),

    "PRETTY PETAL FLOWER SHOP" to
        Tr(
    ja = "フラワーショップ サン・トウカ",
    fr = "la boutique FLEURISTE JOLIE FLEUR",
    de = "dem BLÜTENTRAUM BLUMENLADEN",
    it = "negozio FIORISTA BEL PETALO",
    es = "la FLORISTERÍA PITIMINÍ",
),

    "SEASHORE HOUSE" to
        Tr(
    ja = "うみの いえ",
    fr = "la MAISON DU BORD DE MER",
    de = "dem STRANDHAUS",
    it = "CASA sul MARE",
    es = "la CASA de la PLAYA",
),

    "TRICK HOUSE ENTRANCE" to
        Tr(
    ja = "カラクリやしきの いりぐち",
    fr = "l'entrée de la MAISON DES PIEGES",
    de = "dem Eingang des RÄTSELHAUSES",
    it = "QUIZZOTECA, ingresso",
    es = "la entrada de la CASA TRETA",
),

    "TRICK HOUSE END" to
        Tr(
    ja = "カラクリやしきの ゴール",
    fr = "la sortie de la MAISON DES PIEGES",
    de = "dem Ziel des RÄTSELHAUSES",
    it = "QUIZZOTECA, uscita",
    es = "el final de la CASA TRETA",
),

    "TRICK HOUSE PUZZLE 1" to
        Tr(
    ja = "カラクリやしきの しかけ1",
    fr = "l'épreuve 1 de la MAISON DES PIEGES",
    de = "Rätsel 1 des RÄTSELHAUSES",
    it = "QUIZZOTECA, prova 1",
    es = "la prueba 1 de la CASA TRETA",
),

    "TRICK HOUSE PUZZLE 2" to
        Tr(
    ja = "カラクリやしきの しかけ2",
    fr = "l'épreuve 2 de la MAISON DES PIEGES",
    de = "Rätsel 2 des RÄTSELHAUSES",
    it = "QUIZZOTECA, prova 2",
    es = "la prueba 2 de la CASA TRETA",
),

    "TRICK HOUSE PUZZLE 3" to
        Tr(
    ja = "カラクリやしきの しかけ3",
    fr = "l'épreuve 3 de la MAISON DES PIEGES",
    de = "Rätsel 3 des RÄTSELHAUSES",
    it = "QUIZZOTECA, prova 3",
    es = "la prueba 3 de la CASA TRETA",
),

    "TRICK HOUSE PUZZLE 4" to
        Tr(
    ja = "カラクリやしきの しかけ4",
    fr = "l'épreuve 4 de la MAISON DES PIEGES",
    de = "Rätsel 4 des RÄTSELHAUSES",
    it = "QUIZZOTECA, prova 4",
    es = "la prueba 4 de la CASA TRETA",
),

    "TRICK HOUSE PUZZLE 6" to
        Tr(
    ja = "カラクリやしきの しかけ6",
    fr = "l'épreuve 6 de la MAISON DES PIEGES",
    de = "Rätsel 6 des RÄTSELHAUSES",
    it = "QUIZZOTECA, prova 6",
    es = "la prueba 6 de la CASA TRETA",
),

    "TRICK HOUSE PUZZLE 7" to
        Tr(
    ja = "カラクリやしきの しかけ7",
    fr = "l'épreuve 7 de la MAISON DES PIEGES",
    de = "Rätsel 7 des RÄTSELHAUSES",
    it = "QUIZZOTECA, prova 7",
    es = "la prueba 7 de la CASA TRETA",
),

    "TRICK HOUSE PUZZLE 8" to
        Tr(
    ja = "カラクリやしきの しかけ8",
    fr = "l'épreuve 8 de la MAISON DES PIEGES",
    de = "Rätsel 8 des RÄTSELHAUSES",
    it = "QUIZZOTECA, prova 8",
    es = "la prueba 8 de la CASA TRETA",
),

    "WINSTRATE FAMILYS HOUSE" to
        Tr(
    ja = "カチヌキファミリーの いえ",
    fr = "la maison de la FAMILLE STRATEGE",
    de = "dem Haus der FAMILIE SIHGERS",
    it = "casa della FAMIGLIA VINCI",
    es = "la casa de la familia ESTRATEGA",
),

    "GLASS WORKSHOP" to
        Tr(
    ja = "ガラスざいくの おみせ",
    fr = "l'ATELIER DU VERRE",
    de = "der GLASWERKSTATT",
    it = "VETRERIA",
    es = "el TALLER de VIDRIO",
),

    "FOSSIL MANIACS HOUSE" to
        Tr(
    ja = "かせきマニアの いえ",
    fr = "la maison du MANIAQUE DES FOSSILES",
    de = "FOSSILMANIACS HAUS",
    it = "CASA ESPERTO FOSSILI",
    es = "la CASA del FOSILMANÍACO",
),

    "WEATHER INSTITUTE 2F" to
        Tr(
    ja = "てんきけんきゅうじょの 2かい",
    fr = "le 1er étage du CENTRE METEO",
    de = "dem 1. Stock des KLIMA-INSTITUTS",
    it = "ISTITUTO METEO, 1º piano",
    es = "la planta 1 del INSTITUTO METEOROLÓGICO",
),

    "BERRY MASTERS HOUSE" to
        Tr(
    ja = "きのみめいじんの いえ",
    fr = "la MAISON DU MAITRE DES BAIES",
    de = "der BEERENMEISTER-VILLA",
    it = "CASA BACCHINI",
    es = "la CASA del BAYÓLOGO",
),

    "ROUTE 124" to
        Tr(
    ja = "124ばんすいどう",
    fr = "le CHENAL 124",
    de = "ROUTE 124",
    it = "PERCORSO 124",
    es = "la RUTA 124",
),

    "ROUTE 126" to
        Tr(
    ja = "126ばんすいどう",
    fr = "le CHENAL 126",
    de = "ROUTE 126",
    it = "PERCORSO 126",
    es = "la RUTA 126",
),

    "ROUTE 127" to
        Tr(
    ja = "127ばんすいどう",
    fr = "le CHENAL 127",
    de = "ROUTE 127",
    it = "PERCORSO 127",
    es = "la RUTA 127",
),

    "ROUTE 128" to
        Tr(
    ja = "128ばんすいどう",
    fr = "le CHENAL 128",
    de = "ROUTE 128",
    it = "PERCORSO 128",
    es = "la RUTA 128",
),

    "STEVENS ROOM" to
        Tr(
    ja = "ダイゴの いる へや",
    fr = "la salle de PIERRE",
    de = "TROYS Raum",
    it = "stanza di ROCCO",
    es = "la sala de MÁXIMO",
),

    "1F" to
        Tr(
    ja = "1かい",
    fr = "le rez-de-chaussée",
    de = "dem Erdgeschoss",
    it = "piano terra",
    es = "la planta baja",
),

    "2F" to
        Tr(
    ja = "2かい",
    fr = "le 1er étage",
    de = "dem 1. Stock",
    it = "1º piano",
    es = "la planta 1",
),

    "3F" to
        Tr(
    ja = "3かい",
    fr = "le 2e étage",
    de = "dem 2. Stock",
    it = "2º piano",
    es = "la planta 2",
),

    "4F" to
        Tr(
    ja = "4かい",
    fr = "le 3e étage",
    de = "dem 3. Stock",
    it = "3º piano",
    es = "la planta 3",
),

    "5F" to
        Tr(
    ja = "5かい",
    fr = "le 4e étage",
    de = "dem 4. Stock",
    it = "4º piano",
    es = "la planta 4",
),

    "6F" to
        Tr(
    ja = "6かい",
    fr = "le 5e étage",
    de = "dem 5. Stock",
    it = "5º piano",
    es = "la planta 5",
),

    "B1F" to
        Tr(
    ja = "ちか1かい",
    fr = "le 1er sous-sol",
    de = "dem 1. Untergeschoss",
    it = "1º sotterraneo",
    es = "el sótano 1",
),

    "B2F" to
        Tr(
    ja = "ちか2かい",
    fr = "le 2e sous-sol",
    de = "dem 2. Untergeschoss",
    it = "2º sotterraneo",
    es = "el sótano 2",
),

    "SOUTHEAST" to
        Tr(
    ja = "なんとう エリア",
    fr = "le secteur sud-est",
    de = "dem Südostbereich",
    it = "zona sud-est",
    es = "la zona sureste",
),

    "NORTHEAST" to
        Tr(
    ja = "ほくとう エリア",
    fr = "le secteur nord-est",
    de = "dem Nordostbereich",
    it = "zona nord-est",
    es = "la zona noreste",
),

    "SOUTHWEST" to
        Tr(
    ja = "なんせい エリア",
    fr = "le secteur sud-ouest",
    de = "dem Südwestbereich",
    it = "zona sud-ovest",
    es = "la zona suroeste",
),

    "NORTHWEST" to
        Tr(
    ja = "ほくせい エリア",
    fr = "le secteur nord-ouest",
    de = "dem Nordwestbereich",
    it = "zona nord-ovest",
    es = "la zona noroeste",
),

    "NORTH" to
        Tr(
    ja = "きたの エリア",
    fr = "le secteur nord",
    de = "dem Nordbereich",
    it = "zona nord",
    es = "la zona norte",
),

    "SCOTTS HOUSE" to
        Tr(
    ja = "エニシダの いえ",
    fr = "la maison de SCOTT",
    de = "SCOTTS Haus",
    it = "casa di SCOTT",
    es = "la casa de TRETO",
),

    "LOUNGE 6" to
        Tr(
    ja = "ラウンジ 6",
    fr = "le salon 6",
    de = "der Lounge 6",
    it = "sala ristoro 6",
    es = "el salón 6",
),

    "HIDDEN FLOOR ROOMS" to
        Tr(
    ja = "かくし フロアの へや",
    fr = "les cabines de l'étage caché",
    de = "den Kabinen im versteckten Deck",
    it = "cabine del ponte nascosto",
    es = "los camarotes de la planta oculta",
),

    "ROOMS 1F" to
        Tr(
    ja = "1かいの へや",
    fr = "les cabines du pont",
    de = "den Kabinen an Deck",
    it = "cabine del ponte",
    es = "los camarotes de cubierta",
),

    "ROOMS 2 1F" to
        Tr(
    ja = "1かいの おくの へや",
    fr = "les autres cabines du pont",
    de = "den hinteren Kabinen an Deck",
    it = "altre cabine del ponte",
    es = "los otros camarotes de cubierta",
),

    "ROOMS B1F" to
        Tr(
    ja = "ちか1かいの へや",
    fr = "les cabines du pont inférieur",
    de = "den Kabinen im Unterdeck",
    it = "cabine sottocoperta",
    es = "los camarotes de la cubierta inferior",
),

    "ROOMS 2 B1F" to
        Tr(
    ja = "ちか1かいの おくの へや",
    fr = "les autres cabines du pont inférieur",
    de = "den hinteren Kabinen im Unterdeck",
    it = "altre cabine sottocoperta",
    es = "los otros camarotes de la cubierta inferior",
),

    "ROOM B1F" to
        Tr(
    ja = "ちか1かいの へや",
    fr = "la cabine du pont inférieur",
    de = "der Kabine im Unterdeck",
    it = "cabina sottocoperta",
    es = "el camarote de la cubierta inferior",
),

    "CAPTAINS OFFICE" to
        Tr(
    ja = "せんちょうしつ",
    fr = "la cabine du capitaine",
    de = "der Kapitänskajüte",
    it = "cabina del capitano",
    es = "el camarote del capitán",
),

    "INSIDE" to
        Tr(
    ja = "たてもの",
    fr = "l'intérieur",
    de = "dem Inneren",
    it = "interno",
    es = "el interior",
),

    "1F 1R" to
        Tr(
    ja = "1かいの へや1",
    fr = "le rez-de-chaussée, salle 1",
    de = "dem Erdgeschoss, Raum 1",
    it = "piano terra, sala 1",
    es = "la planta baja, sala 1",
),

    "B1F 2R" to
        Tr(
    ja = "ちか1かいの へや2",
    fr = "le 1er sous-sol, salle 2",
    de = "dem 1. Untergeschoss, Raum 2",
    it = "1º sotterraneo, sala 2",
    es = "el sótano 1, sala 2",
),

    "SUMMIT" to
        Tr(
    ja = "ちょうじょう",
    fr = "le sommet",
    de = "dem Gipfel",
    it = "vetta",
    es = "la cima",
),

    "EXTERIOR" to
        Tr(
    ja = "やまの そとがわ",
    fr = "l'extérieur",
    de = "dem Außenbereich",
    it = "esterno",
    es = "el exterior",
),

    "LOW TIDE ENTRANCE ROOM" to
        Tr(
    ja = "ひきしおの いりぐちの へや",
    fr = "la salle d'entrée (marée basse)",
    de = "dem Eingangsraum (Ebbe)",
    it = "sala d'ingresso (bassa marea)",
    es = "la sala de entrada (marea baja)",
),

    "LOW TIDE INNER ROOM" to
        Tr(
    ja = "ひきしおの おくの へや",
    fr = "la salle intérieure (marée basse)",
    de = "dem inneren Raum (Ebbe)",
    it = "sala interna (bassa marea)",
    es = "la sala interior (marea baja)",
),

    "LOW TIDE STAIRS ROOM" to
        Tr(
    ja = "ひきしおの かいだんの へや",
    fr = "la salle de l'escalier (marée basse)",
    de = "dem Treppenraum (Ebbe)",
    it = "sala delle scale (bassa marea)",
    es = "la sala de la escalera (marea baja)",
),

    "LOW TIDE LOWER ROOM" to
        Tr(
    ja = "ひきしおの したの へや",
    fr = "la salle du bas (marée basse)",
    de = "dem unteren Raum (Ebbe)",
    it = "sala inferiore (bassa marea)",
    es = "la sala inferior (marea baja)",
),

    "LOW TIDE ICE ROOM" to
        Tr(
    ja = "ひきしおの こおりの へや",
    fr = "la salle de glace (marée basse)",
    de = "dem Eisraum (Ebbe)",
    it = "sala del ghiaccio (bassa marea)",
    es = "la sala de hielo (marea baja)",
),

    "ROOM 9" to
        Tr(
    ja = "へや 9",
    fr = "la salle 9",
    de = "Raum 9",
    it = "sala 9",
    es = "la sala 9",
),

    "2F 2R" to
        Tr(
    ja = "2かいの へや2",
    fr = "le 1er étage, salle 2",
    de = "dem 1. Stock, Raum 2",
    it = "1º piano, sala 2",
    es = "la planta 1, sala 2",
),

    "3F 1R" to
        Tr(
    ja = "3かいの へや1",
    fr = "le 2e étage, salle 1",
    de = "dem 2. Stock, Raum 1",
    it = "2º piano, sala 1",
    es = "la planta 2, sala 1",
),

    "3F 2R" to
        Tr(
    ja = "3かいの へや2",
    fr = "le 2e étage, salle 2",
    de = "dem 2. Stock, Raum 2",
    it = "2º piano, sala 2",
    es = "la planta 2, sala 2",
),

    "3F 3R" to
        Tr(
    ja = "3かいの へや3",
    fr = "le 2e étage, salle 3",
    de = "dem 2. Stock, Raum 3",
    it = "2º piano, sala 3",
    es = "la planta 2, sala 3",
),

    "TOP" to
        Tr(
    ja = "てっぺん",
    fr = "le sommet",
    de = "der Spitze",
    it = "cima",
    es = "la cima",
)
)
