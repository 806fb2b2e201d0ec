package com.garromex.app.companion.i18n

/**
 * Translations for the co-op lock ("play together only") strings, keyed by the English text.
 */
val trCoopLock: Map<String, Tr> = mapOf(

    "PLAY TOGETHER ONLY" to Tr(
        "ふたりでだけ あそぶ", "JOUER À DEUX SEULEMENT", "NUR ZUSAMMEN SPIELEN",
        "SOLO IN DUE", "SOLO EN PAREJA", "SÓ JOGAR JUNTOS", "SÓ JOGAR JUNTOS", "함께할 때만 플레이"
    ),
    "Pair with a partner first" to Tr(
        "さきに パートナーと ペアリング", "Associe d'abord un partenaire", "Zuerst einen Partner koppeln",
        "Prima associa un partner", "Primero vincula un socio", "Pareie com um parceiro antes",
        "Emparelha primeiro com um parceiro", "먼저 파트너와 페어링해 주세요"
    ),
    "Your partner must be connected" to Tr(
        "パートナーが せつぞく してる ひつよう", "Ton partenaire doit être connecté",
        "Dein Partner muss verbunden sein", "Il partner deve essere connesso",
        "Tu socio debe estar conectado", "Seu parceiro precisa estar conectado",
        "O teu parceiro tem de estar ligado",
        "파트너가 연결돼 있어야 해요"
    ),
    "You already have a POKéMON" to Tr(
        "もう ポケモンが いる", "Tu as déjà un POKéMON", "Du hast schon ein POKéMON",
        "Hai già un POKéMON", "Ya tienes un POKéMON", "Você já tem um POKéMON", "Já tens um POKéMON",
        "이미 포켓몬을 가지고 있어요"
    ),
    "Your partner already has a POKéMON" to Tr(
        "あいてに ポケモンが いる", "Ton partenaire a déjà un POKéMON",
        "Dein Partner hat schon ein POKéMON", "Il partner ha già un POKéMON",
        "Tu socio ya tiene un POKéMON", "Seu parceiro já tem um POKéMON", "O teu parceiro já tem um POKéMON",
        "파트너가 이미 포켓몬을 가지고 있어요"
    ),
    "Waiting for your partner to accept" to Tr(
        "パートナーの へんじを まっています", "En attente de l'accord de ton partenaire",
        "Warte auf die Zusage deines Partners", "In attesa che il partner accetti",
        "Esperando que tu socio acepte", "Esperando seu parceiro aceitar",
        "À espera que o teu parceiro aceite",
        "파트너의 수락을 기다리는 중이에요"
    ),

    "Turn on PLAY TOGETHER ONLY for both games? You can only play while your partner is connected, and story events wait for both of you." to Tr(
        "ふたりの ゲームで ふたりでだけ あそぶを オンに する? パートナーが せつぞく してる あいだだけ あそべて、ストーリーは ふたりを まちます。",
        "Activer JOUER À DEUX SEULEMENT pour les deux parties ? Tu ne joues que si ton partenaire est connecté, et les scènes de l'histoire attendent vous deux.",
        "NUR ZUSAMMEN SPIELEN für beide Spiele einschalten? Du kannst nur spielen, solange dein Partner verbunden ist, und Storyereignisse warten auf euch beide.",
        "Attivare SOLO IN DUE per entrambe le partite? Puoi giocare solo mentre il partner è connesso, e gli eventi della storia aspettano entrambi.",
        "¿Activar SOLO EN PAREJA en las dos partidas? Solo puedes jugar mientras tu socio esté conectado, y los eventos de la historia esperan a los dos.",
        "Ligar SÓ JOGAR JUNTOS nos dois jogos? Você só joga enquanto seu parceiro estiver conectado, e os eventos da história esperam os dois.",
        "Ligar SÓ JOGAR JUNTOS nos dois jogos? Só podes jogar enquanto o teu parceiro estiver ligado, e os eventos da história esperam pelos dois.",
        "두 게임 모두 함께할 때만 플레이를 켤까요? 파트너가 연결돼 있을 때만 플레이할 수 있고, 스토리 이벤트는 두 사람을 모두 기다려요."
    ),
    "{0} wants to PLAY TOGETHER ONLY." to Tr(
        "{0}は ふたりでだけ あそびたい。",
        "{0} veut JOUER À DEUX SEULEMENT.",
        "{0} möchte NUR ZUSAMMEN SPIELEN.",
        "{0} vuole giocare SOLO IN DUE.",
        "{0} quiere jugar SOLO EN PAREJA.",
        "{0} quer SÓ JOGAR JUNTOS.",
        "{0} quer SÓ JOGAR JUNTOS.",
        "{0} 님이 함께할 때만 플레이를 원해요."
    ),
    "Turn off PLAY TOGETHER ONLY? It can't be turned on again for these games." to Tr(
        "ふたりでだけ あそぶを オフに する? この ゲームでは もう オンに できません。",
        "Désactiver JOUER À DEUX SEULEMENT ? Impossible de le réactiver pour ces parties.",
        "NUR ZUSAMMEN SPIELEN ausschalten? Für diese Spiele lässt es sich nicht wieder einschalten.",
        "Disattivare SOLO IN DUE? Non si potrà riattivare per queste partite.",
        "¿Desactivar SOLO EN PAREJA? No se podrá volver a activar en estas partidas.",
        "Desligar SÓ JOGAR JUNTOS? Não dá para ligar de novo nesses jogos.",
        "Desligar SÓ JOGAR JUNTOS? Não dá para voltar a ligar nestes jogos.",
        "함께할 때만 플레이를 끌까요? 이 게임들에서는 다시 켤 수 없어요."
    ),
    "Waiting for your partner..." to Tr(
        "パートナーを まっています...",
        "En attente de ton partenaire...",
        "Warte auf deinen Partner...",
        "In attesa del partner...",
        "Esperando a tu socio...",
        "Esperando seu parceiro...",
        "À espera do teu parceiro...",
        "파트너를 기다리는 중..."
    ),

    "Waiting for {0} to get here." to Tr(
        "{0}が くるのを まっています。",
        "En attente de {0}.",
        "Warte darauf, dass {0} hier ankommt.",
        "In attesa che {0} arrivi.",
        "Esperando a que {0} llegue.",
        "Esperando {0} chegar aqui.",
        "À espera que {0} chegue aqui.",
        "{0} 님이 오기를 기다리는 중이에요."
    ),
    "Step away to cancel." to Tr(
        "はなれると キャンセル",
        "Éloigne-toi pour annuler.",
        "Geh weg, um abzubrechen.",
        "Allontanati per annullare.",
        "Aléjate para cancelar.",
        "Afaste-se para cancelar.",
        "Afasta-te para cancelar.",
        "자리를 벗어나면 취소돼요."
    ),

    "Not while you play together only" to Tr(
        "ふたりでだけ あそぶ あいだは できません",
        "Pas en jouant à deux seulement",
        "Nicht, solange ihr nur zusammen spielt",
        "Non mentre giochi solo in due",
        "No mientras juegas solo en pareja",
        "Não enquanto só joga junto",
        "Não enquanto só jogas juntos",
        "함께할 때만 플레이 중에는 할 수 없어요"
    ),
    "Your partner turned off PLAY TOGETHER ONLY." to Tr(
        "パートナーが ふたりでだけ あそぶを オフに しました。",
        "Ton partenaire a désactivé JOUER À DEUX SEULEMENT.",
        "Dein Partner hat NUR ZUSAMMEN SPIELEN ausgeschaltet.",
        "Il partner ha disattivato SOLO IN DUE.",
        "Tu socio desactivó SOLO EN PAREJA.",
        "Seu parceiro desligou SÓ JOGAR JUNTOS.",
        "O teu parceiro desligou SÓ JOGAR JUNTOS.",
        "파트너가 함께할 때만 플레이를 껐어요."
    ),
    "Story events can't wait for your partner in this game" to Tr(
        "このゲームでは ストーリーは パートナーを まてません",
        "Dans ce jeu, l'histoire n'attend pas ton partenaire",
        "In diesem Spiel wartet die Story nicht auf deinen Partner",
        "In questo gioco la storia non aspetta il partner",
        "En este juego la historia no espera a tu socio",
        "Neste jogo, a história não espera seu parceiro",
        "Neste jogo, a história não espera o teu parceiro",
        "이 게임에서는 스토리 이벤트가 파트너를 기다릴 수 없어요"
    )
)
