package com.garromex.app.companion.i18n

/**
 * Strings for the CUSTOMIZE wizard, in every language.
 */
val trCustomize = mapOf<String, Tr>(
    "CUSTOMIZE" to Tr(
        ja = "カスタマイズ", fr = "PERSONNALISER", de = "ANPASSEN",
        it = "PERSONALIZZA", es = "PERSONALIZAR", pt = "PERSONALIZAR",
        ptPT = "PERSONALIZAR", ko = "꾸미기"),
    // ── Sub-line
    "Every look setting, step by step, with a preview" to Tr(
        ja = "みための せっていを ひとつずつ みながら",
        fr = "Tout le style, pas à pas, avec un aperçu",
        de = "Der ganze Look Schritt für Schritt, mit Vorschau",
        it = "Tutto lo stile, passo dopo passo, con anteprima",
        es = "Todo el estilo, paso a paso, con vista previa",
        pt = "Todo o visual, passo a passo, com prévia",
        ptPT = "Todo o aspeto, passo a passo, com pré-visualização",
        ko = "모습 설정을 미리 보며 하나씩"),
    // ── Coachmark
    "NEW: MAKE IT YOURS" to Tr(
        ja = "NEW: じぶんらしく", fr = "NOUVEAU : À VOTRE GOÛT",
        de = "NEU: GANZ NACH DEINEM GESCHMACK",
        it = "NOVITÀ: A MODO TUO", es = "NUEVO: A TU GUSTO",
        pt = "NOVO: DO SEU JEITO",
        ptPT = "NOVO: À SUA MANEIRA", ko = "NEW: 나만의 스타일로"),
    "This update brings new ways to change how PokéDaisy looks: a smooth MODERN view, more themes, fonts and text sizes, and a tab bar you can move." to Tr(
        ja = "この アップデートで PokéDaisyの みためを かえる " +
            "ほうほうが ふえました: なめらかな MODERNビュー、 " +
            "テーマ、 フォント、 もじの おおきさ、 うごかせる タブバー。",
        fr = "Cette mise à jour apporte de quoi changer le style de " +
            "PokéDaisy : une vue MODERN tout en douceur, plus de thèmes, " +
            "de polices et de tailles de texte, et une barre d'onglets que vous " +
            "pouvez déplacer.",
        de = "Dieses Update bringt neue Wege, PokéDaisys Look zu " +
            "ändern: eine glatte MODERN-Ansicht, mehr Themen, Schriften " +
            "und Textgrößen und eine verschiebbare Tab-Leiste.",
        it = "Questo aggiornamento porta nuovi modi di cambiare lo " +
            "stile di PokéDaisy: una vista MODERN liscia, più temi, " +
            "caratteri e dimensioni del testo, e una barra delle schede " +
            "che puoi spostare.",
        es = "Esta actualización trae nuevas formas de cambiar el " +
            "estilo de PokéDaisy: una vista MODERN suave, más temas, " +
            "tipos y tamaños de letra, y una barra de pestañas que puedes " +
            "mover.",
        pt = "Esta atualização traz novas formas de mudar o visual do " +
            "PokéDaisy: uma visão MODERN suave, mais temas, fontes e " +
            "tamanhos de texto, e uma barra de abas que você pode mover.",
        ptPT = "Esta atualização traz novas formas de mudar o aspeto " +
            "do PokéDaisy: uma vista MODERN suave, mais temas, tipos " +
            "e tamanhos de letra, e uma barra de separadores que pode " +
            "mover.",
        ko = "이번 업데이트로 PokéDaisy의 모습을 바꾸는 방법이 " +
            "늘었어요: 부드러운 MODERN 보기, 더 많은 테마와 글꼴과 " +
            "글자 크기, 옮길 수 있는 탭 바."),
    "CUSTOMIZE walks you through them, with a preview of each. It's in SETTINGS > LOOK too." to Tr(
        ja = "カスタマイズで ひとつずつ みなが" +
            "ら えらべます。 せってい > みための なかにも あり" +
            "ます。",
        fr = "PERSONNALISER vous les présente un par un, avec un " +
            "aperçu. C'est aussi dans OPTIONS > ASPECT.",
        de = "ANPASSEN führt dich mit Vorschau hindurch. " +
            "Auch unter EINSTELLUNGEN > STIL.",
        it = "PERSONALIZZA te li mostra uno a uno, con un'anteprima. " +
            "È anche in OPZIONI > ASPETTO.",
        es = "PERSONALIZAR te los muestra uno a uno, con vista previa. " +
            "También está en AJUSTES > ASPECTO.",
        pt = "PERSONALIZAR mostra um por um, com uma prévia. " +
            "Também está em CONFIGURAÇÕES > VISUAL.",
        ptPT = "PERSONALIZAR mostra um a um, com pré-visualização. " +
            "Também está em DEFINIÇÕES > ASPETO.",
        ko = "꾸미기에서 미리 보며 하나씩 고를 수 있어요. 설정 > " +
            "모양에도 있어요."),
    // ── Section labels
    "IN A GAME" to Tr(
        ja = "ゲームちゅう", fr = "EN JEU", de = "IM SPIEL", it = "IN GIOCO",
        es = "EN EL JUEGO", pt = "NO JOGO", ptPT = "NO JOGO", ko = "게임 중"),
    "TEXT" to Tr(
        ja = "もじ", fr = "TEXTE", de = "TEXT", it = "TESTO",
        es = "TEXTO", pt = "TEXTO", ptPT = "TEXTO", ko = "글자"),
    // ── Keeper
    "ALL SET" to Tr(
        ja = "かんりょう", fr = "C'EST PRÊT", de = "FERTIG",
        it = "TUTTO PRONTO", es = "LISTO", pt = "PRONTO",
        ptPT = "PRONTO", ko = "완료"),
    // ── Step info copy
    "The whole app's look: pixel art, or smooth and round like the newer games." to Tr(
        ja = "アプリ ぜんたいの みため: ドットえか あたらしい ゲームのよう" +
            "な まるい みため。",
        fr = "Le style de toute l'appli : pixel art, ou lisse et " +
            "arrondi comme les jeux récents.",
        de = "Der Look der ganzen App: Pixelkunst oder glatt und " +
            "rund wie die neueren Spiele.",
        it = "Lo stile di tutta l'app: pixel art, o liscio e " +
            "arrotondato come i giochi più recenti.",
        es = "El estilo de toda la app: pixel art, o suave y " +
            "redondeado como los juegos recientes.",
        pt = "O visual do app todo: pixel art, ou suave e " +
            "arredondado como os jogos mais novos.",
        ptPT = "O aspeto da app toda: pixel art, ou suave e " +
            "arredondado como os jogos mais recentes.",
        ko = "앱 전체의 모습: 도트 그림, 또는 최신 게임처럼 " +
            "부드럽고 둥글게."),
    "A theme colors the app and the companion. DARK MODE dims them for the night." to Tr(
        ja = "テーマは アプリと コンパニオンに いろを つけます。 ダークモードは " +
            "よるむけに くらくします。",
        fr = "Un thème colore l'appli et le compagnon. MODE SOMBRE " +
            "les assombrit pour la nuit.",
        de = "Ein Thema färbt App und Begleiter. DUNKELMODUS " +
            "dunkelt sie für die Nacht ab.",
        it = "Un tema colora l'app e il compagno. MODALITÀ SCURA " +
            "li scurisce per la notte.",
        es = "Un tema colorea la app y el compañero. MODO OSCURO " +
            "los oscurece para la noche.",
        pt = "Um tema colore o app e o companheiro. MODO ESCURO " +
            "escurece tudo para a noite.",
        ptPT = "Um tema dá cor à app e ao companheiro. MODO ESCURO " +
            "escurece tudo para a noite.",
        ko = "테마는 앱과 컴패니언에 색을 입혀요. 다크 모드는 밤에 맞게 " +
            "어둡게 해요."),
    "While you play: the companion in the game's own colors, or in your theme." to Tr(
        ja = "あそんでいる あいだ: コンパニオンを ゲームの いろか じぶんの テー" +
            "マに。",
        fr = "Pendant le jeu : le compagnon aux couleurs du jeu, ou " +
            "dans votre thème.",
        de = "Beim Spielen: der Begleiter in den Farben des " +
            "Spiels oder in deinem Thema.",
        it = "Mentre giochi: il compagno nei colori del gioco, o " +
            "nel tuo tema.",
        es = "Mientras juegas: el compañero con los colores del " +
            "juego, o con tu tema.",
        pt = "Enquanto você joga: o companheiro nas cores do " +
            "jogo, ou no seu tema.",
        ptPT = "Enquanto joga: o companheiro nas cores do " +
            "jogo, ou no seu tema.",
        ko = "게임하는 동안: 컴패니언을 게임의 색으로, 또는 내 테마로."),
    "The letters everywhere in the app: their font and their size." to Tr(
        ja = "アプリ ぜんたいの もじ: フォントと おおきさ。",
        fr = "Les lettres de toute l'appli : leur police et leur taille.",
        de = "Die Schrift in der ganzen App: ihre Art und ihre Größe.",
        it = "Le lettere di tutta l'app: il carattere e la dimensione.",
        es = "Las letras de toda la app: su tipo y su tamaño.",
        pt = "As letras do app todo: a fonte e o tamanho.",
        ptPT = "As letras da app toda: o tipo e o tamanho.",
        ko = "앱 전체의 글자: 글꼴과 크기."),
    "The companion's tabs: where they sit, how big, names or icons, and which ones." to Tr(
        ja = "コンパニオンの タブ: ばしょ、 おおきさ、 なまえか アイコンか、 " +
            "どの タブか。",
        fr = "Les onglets du compagnon : leur place, leur taille, " +
            "noms ou icônes, et lesquels.",
        de = "Die Tabs des Begleiters: wo sie sitzen, wie groß, " +
            "Namen oder Symbole, und welche.",
        it = "Le schede del compagno: dove stanno, quanto grandi, " +
            "nomi o icone, e quali.",
        es = "Las pestañas del compañero: dónde van, de qué tamaño, " +
            "nombres o iconos, y cuáles.",
        pt = "As abas do companheiro: onde ficam, o tamanho, " +
            "nomes ou ícones, e quais.",
        ptPT = "Os separadores do companheiro: onde ficam, o tamanho, " +
            "nomes ou ícones, e quais.",
        ko = "컴패니언의 탭: 위치, 크기, 이름 또는 아이콘, 그리고 어떤 탭인지."),
    // ── Keeper
    "Here's what you changed. KEEP IT, or put everything back." to Tr(
        ja = "かえたのは これです。 このまま にするか ぜんぶ もどしてください。",
        fr = "Voici ce que vous avez changé. LE GARDER, ou tout " +
            "remettre comme avant.",
        de = "Das hast du geändert. BEHALTEN oder alles " +
            "zurücksetzen.",
        it = "Ecco cosa hai cambiato. TIENILO, o rimetti tutto " +
            "com'era.",
        es = "Esto es lo que cambiaste. MANTENER, o volver a " +
            "dejarlo todo como estaba.",
        pt = "Veja o que você mudou. MANTER, ou deixar tudo " +
            "como antes.",
        ptPT = "Eis o que mudou. MANTER, ou deixar tudo " +
            "como antes.",
        ko = "바꾼 것은 이거예요. 그대로 두거나 모두 되돌려요."),
    "SEE BEFORE" to Tr(
        ja = "まえを みる", fr = "VOIR AVANT", de = "VORHER", it = "VEDI PRIMA",
        es = "VER ANTES", pt = "VER ANTES", ptPT = "VER ANTES", ko = "이전 보기"),
    "SEE AFTER" to Tr(
        ja = "あとを みる", fr = "VOIR APRÈS", de = "NACHHER", it = "VEDI DOPO",
        es = "VER DESPUÉS", pt = "VER DEPOIS", ptPT = "VER DEPOIS", ko = "이후 보기"),
    "FULL VIEW" to Tr(
        ja = "おおきく みる", fr = "EN GRAND", de = "GROSS", it = "A SCHERMO",
        es = "EN GRANDE", pt = "TELA CHEIA", ptPT = "ECRÃ INTEIRO", ko = "크게 보기"),
    "See it on the other screen." to Tr(
        ja = "もうひとつの がめんで みられます。",
        fr = "Regardez l'autre écran.",
        de = "Sieh auf den anderen Bildschirm.",
        it = "Guarda l'altro schermo.",
        es = "Míralo en la otra pantalla.",
        pt = "Veja na outra tela.",
        ptPT = "Veja no outro ecrã.",
        ko = "다른 화면에서 볼 수 있어요."),
    // ── Result
    "Outside a game the companion always wears your theme." to Tr(
        ja = "ゲームの そとでは コンパニオンは いつも じぶんの テーマです。",
        fr = "Hors jeu, le compagnon porte toujours votre thème.",
        de = "Außerhalb eines Spiels trägt der Begleiter immer dein Thema.",
        it = "Fuori dal gioco il compagno ha sempre il tuo tema.",
        es = "Fuera de un juego, el compañero siempre lleva tu tema.",
        pt = "Fora de um jogo, o companheiro sempre usa o seu tema.",
        ptPT = "Fora de um jogo, o companheiro usa sempre o seu tema.",
        ko = "게임 밖에서는 컴패니언이 항상 내 테마예요."),
    // ── Dismiss guard
    "KEEP YOUR CHANGES?" to Tr(
        ja = "かえた ところを のこしますか?", fr = "GARDER LES CHANGEMENTS ?",
        de = "ÄNDERUNGEN BEHALTEN?", it = "TENERE LE MODIFICHE?",
        es = "¿MANTENER LOS CAMBIOS?", pt = "MANTER AS MUDANÇAS?",
        ptPT = "MANTER AS ALTERAÇÕES?", ko = "바꾼 것을 유지할까요?"),
    "You changed {0} of the look's settings." to Tr(
        ja = "みための せっていを {0}こ かえました。",
        fr = "Vous avez changé {0} réglages du style.",
        de = "Du hast {0} Lookeinstellungen geändert.",
        it = "Hai cambiato {0} impostazioni dello stile.",
        es = "Cambiaste {0} ajustes del estilo.",
        pt = "Você mudou {0} configurações do visual.",
        ptPT = "Mudou {0} definições do aspeto.",
        ko = "모습 설정을 {0}개 바꿨어요."),
    "Nothing changed: the look is as it was." to Tr(
        ja = "なにも かわっていません。 みためは もとの ままです。",
        fr = "Rien n'a changé : le style est comme avant.",
        de = "Nichts geändert: der Look ist wie vorher.",
        it = "Non è cambiato niente: lo stile è com'era.",
        es = "No cambió nada: el estilo está como antes.",
        pt = "Nada mudou: o visual está como antes.",
        ptPT = "Nada mudou: o aspeto está como antes.",
        ko = "바뀐 게 없어요. 모습이 그대로예요."),
    "WAS {0}" to Tr(
        ja = "まえ: {0}", fr = "AVANT : {0}", de = "VORHER: {0}",
        it = "PRIMA: {0}", es = "ANTES: {0}", pt = "ANTES: {0}",
        ptPT = "ANTES: {0}", ko = "이전: {0}"),
    // ── Pictures step
    "PICTURES" to Tr(
        ja = "え", fr = "IMAGES", de = "BILDER", it = "IMMAGINI",
        es = "IMÁGENES", pt = "IMAGENS", ptPT = "IMAGENS", ko = "사진"),
    "A picture of your own behind the companion, and behind the app's screens." to Tr(
        ja = "コンパニオンと アプリの がめんの うしろに じぶんの え。",
        fr = "Une image à vous derrière le compagnon et les " +
            "écrans de l'appli.",
        de = "Ein eigenes Bild hinter dem Begleiter und den " +
            "Bildschirmen der App.",
        it = "Un'immagine tua dietro il compagno e le schermate " +
            "dell'app.",
        es = "Una imagen tuya detrás del compañero y de las " +
            "pantallas de la app.",
        pt = "Uma imagem sua atrás do companheiro e das " +
            "telas do app.",
        ptPT = "Uma imagem sua atrás do companheiro e dos " +
            "ecrãs da app.",
        ko = "컴패니언과 앱 화면 뒤에 내 사진을 넣어요."),
    "The companion's first tab: which cards it shows, and the shortcuts under them." to Tr(
        ja = "コンパニオンの さいしょの タブ: だす カードと その したの シ" +
            "ョートカット。",
        fr = "Le premier onglet du compagnon : les cartes qu'il " +
            "montre, et les raccourcis dessous.",
        de = "Der erste Tab des Begleiters: welche Karten er " +
            "zeigt, und die Verknüpfungen darunter.",
        it = "La prima scheda del compagno: quali riquadri " +
            "mostra, e le scorciatoie sotto.",
        es = "La primera pestaña del compañero: qué tarjetas " +
            "muestra, y los atajos debajo.",
        pt = "A primeira aba do companheiro: quais cartões " +
            "ela mostra, e os atalhos embaixo.",
        ptPT = "O primeiro separador do companheiro: que cartões " +
            "mostra, e os atalhos por baixo.",
        ko = "컴패니언의 첫 탭에 보일 카드와 그 아래의 바로가기를 " +
            "골라요."),
    "The look of the companion's battle screen. Both work the same way." to Tr(
        ja = "コンパニオンの バトル がめんの みため。 どちらも つかいかたは おなじです。",
        fr = "Le style de l'écran de combat du compagnon. " +
            "Les deux marchent pareil.",
        de = "Der Look des Kampfbildschirms des Begleiters. " +
            "Beide funktionieren gleich.",
        it = "Lo stile della schermata di lotta del compagno. " +
            "Funzionano allo stesso modo.",
        es = "El estilo de la pantalla de combate del " +
            "compañero. Los dos funcionan igual.",
        pt = "O visual da tela de batalha do companheiro. " +
            "Os dois funcionam igual.",
        ptPT = "O aspeto do ecrã de combate do companheiro. " +
            "Os dois funcionam igual.",
        ko = "컴패니언 배틀 화면의 모습이에요. 둘 다 쓰는 법은 " +
            "같아요."),
    "How the library shows your games, and where its menu bar sits." to Tr(
        ja = "ライブラリの ゲームの ならべかたと メニューバーの ばしょ。",
        fr = "Comment la bibliothèque montre vos jeux, et où va " +
            "sa barre de menu.",
        de = "Wie die Bibliothek deine Spiele zeigt und wo ihre " +
            "Menüleiste sitzt.",
        it = "Come la libreria mostra i tuoi giochi e dove sta " +
            "la sua barra dei menu.",
        es = "Cómo muestra la biblioteca tus juegos y dónde " +
            "va su barra de menú.",
        pt = "Como a biblioteca mostra seus jogos e onde " +
            "fica a barra de menu.",
        ptPT = "Como a biblioteca mostra os seus jogos e onde " +
            "fica a barra de menu.",
        ko = "라이브러리가 게임을 보여 주는 방식과 메뉴 바의 자리예요."),
    // ── Step affordances + hand-off copy
    "ADD A PICTURE" to Tr(
        ja = "えを ついか", fr = "AJOUTER UNE IMAGE",
        de = "BILD HINZUFÜGEN", it = "AGGIUNGI IMMAGINE",
        es = "AÑADIR IMAGEN", pt = "ADICIONAR IMAGEM",
        ptPT = "ADICIONAR IMAGEM", ko = "사진 추가"),
    "Add pictures in the library's Settings > MY LOOK." to Tr(
        ja = "えは ライブラリの せってい > じぶんの みためで ついかできます。",
        fr = "Ajoutez des images dans OPTIONS > MON STYLE, " +
            "depuis la bibliothèque.",
        de = "Bilder fügst du in der Bibliothek unter EINSTELLUNGEN > " +
            "MEIN LOOK hinzu.",
        it = "Aggiungi immagini dalla libreria in OPZIONI > " +
            "IL MIO STILE.",
        es = "Añade imágenes desde la biblioteca en AJUSTES > " +
            "MI ESTILO.",
        pt = "Adicione imagens na biblioteca em CONFIGURAÇÕES > " +
            "MEU VISUAL.",
        ptPT = "Adicione imagens na biblioteca em DEFINIÇÕES > " +
            "O MEU ASPETO.",
        ko = "사진은 라이브러리의 설정 > 나만의 모습에서 추가해요."),
    "Tap each to show or hide it." to Tr(
        ja = "タップで だす / かくす。",
        fr = "Touchez-en une pour l'afficher ou la cacher.",
        de = "Tippe auf eine, um sie zu zeigen oder auszublenden.",
        it = "Tocca ognuno per mostrarlo o nasconderlo.",
        es = "Toca cada una para mostrarla u ocultarla.",
        pt = "Toque em cada um para mostrar ou esconder.",
        ptPT = "Toque em cada um para mostrar ou esconder.",
        ko = "눌러서 보이거나 숨겨요."),
    "You'll see it in the library when you close CUSTOMIZE." to Tr(
        ja = "カスタマイズを とじると ライブラリで みられます。",
        fr = "Vous le verrez dans la bibliothèque en fermant " +
            "PERSONNALISER.",
        de = "Du siehst es in der Bibliothek, wenn du ANPASSEN " +
            "schließt.",
        it = "Lo vedrai nella libreria quando chiudi " +
            "PERSONALIZZA.",
        es = "Lo verás en la biblioteca al cerrar PERSONALIZAR.",
        pt = "Você vai ver na biblioteca ao fechar "
            + "PERSONALIZAR.",
        ptPT = "Vai vê-lo na biblioteca ao fechar "
            + "PERSONALIZAR.",
        ko = "꾸미기를 닫으면 라이브러리에서 보여요."),
    // ── Result: keeper actions
    "SAVE AS A THEME" to Tr(
        ja = "テーマとして ほぞん", fr = "SAUVER EN THÈME",
        de = "ALS THEMA SPEICHERN", it = "SALVA COME TEMA",
        es = "GUARDAR COMO TEMA", pt = "SALVAR COMO TEMA",
        ptPT = "GUARDAR COMO TEMA", ko = "테마로 저장"),
    "Keep this look as a theme of your own, to wear again or share." to Tr(
        ja = "この みためを じぶんの テーマとして のこします。 " +
            "また つかったり わけたり できます。",
        fr = "Gardez ce style comme thème à vous, à remettre ou " +
            "à partager.",
        de = "Behalte diesen Look als eigenes Thema, zum " +
            "Wiedertragen oder Teilen.",
        it = "Tieni questo stile come tema tuo, da rimettere o " +
            "condividere.",
        es = "Guarda este estilo como un tema tuyo, para " +
            "volver a usarlo o compartirlo.",
        pt = "Guarde este visual como um tema seu, para " +
            "usar de novo ou compartilhar.",
        ptPT = "Guarde este aspeto como um tema seu, para " +
            "voltar a usar ou partilhar.",
        ko = "이 모습을 내 테마로 남겨요. 다시 쓰거나 나눌 수 있어요."),
    "Saved as {0}. It's in THEME's list." to Tr(
        ja = "{0} として ほぞんしました。 テーマの リストに あります。",
        fr = "Enregistré sous {0}. Il est dans la liste de " +
            "THÈME.",
        de = "Als {0} gespeichert. Es steht in der Liste von " +
            "THEMA.",
        it = "Salvato come {0}. È nell'elenco di TEMA.",
        es = "Guardado como {0}. Está en la lista de TEMA.",
        pt = "Salvo como {0}. Está na lista de TEMA.",
        ptPT = "Guardado como {0}. Está na lista de TEMA.",
        ko = "저장했어요: {0}. 테마 목록에 있어요."),
    "Couldn't save it" to Tr(
        ja = "ほぞん できませんでした", fr = "Impossible de l'enregistrer",
        de = "Konnte nicht gespeichert werden", it = "Impossibile salvarlo",
        es = "No se pudo guardar", pt = "Não foi possível salvar",
        ptPT = "Não foi possível guardar", ko = "저장하지 못했어요"),
    // ── Onboarding entry card + hand-off
    "MAKE IT YOURS (OPTIONAL)" to Tr(
        ja = "じぶんらしく (にんい)", fr = "À VOTRE GOÛT (FACULTATIF)",
        de = "NACH DEINEM GESCHMACK (OPTIONAL)",
        it = "A MODO TUO (FACOLTATIVO)", es = "A TU GUSTO (OPCIONAL)",
        pt = "DO SEU JEITO (OPCIONAL)", ptPT = "À SUA MANEIRA (OPCIONAL)",
        ko = "나만의 스타일로 (선택)"),
    "Pick how PokéDaisy looks: the view, the colors, the letters, the tab bar and more, each with a preview." to Tr(
        ja = "PokéDaisyの みためを えらべます: ビュー、 いろ、 もじ、 タブバー など。 " +
            "どれも みながら えらべます。",
        fr = "Choisissez le style de PokéDaisy : la vue, les couleurs, " +
            "les lettres, la barre d'onglets et plus, chacun avec un aperçu.",
        de = "Wähle PokéDaisys Look: Ansicht, Farben, Schrift, Tab-Leiste " +
            "und mehr, jeweils mit Vorschau.",
        it = "Scegli lo stile di PokéDaisy: la vista, i colori, le lettere, " +
            "la barra delle schede e altro, ognuno con un'anteprima.",
        es = "Elige el estilo de PokéDaisy: la vista, los colores, las " +
            "letras, la barra de pestañas y más, cada uno con vista previa.",
        pt = "Escolha o visual do PokéDaisy: a visão, as cores, as letras, " +
            "a barra de abas e mais, cada um com prévia.",
        ptPT = "Escolha o aspeto do PokéDaisy: a vista, as cores, as letras, " +
            "a barra de separadores e mais, cada um com pré-visualização.",
        ko = "PokéDaisy의 모습을 골라요. 보기, 색, 글자, 탭 바 등을 미리 보며 " +
            "고를 수 있어요."),
    "Skip this if you like: CUSTOMIZE is in SETTINGS > LOOK any time." to Tr(
        ja = "とばしても だいじょうぶ。 カスタマイズは いつでも せってい > " +
            "みための なかに あります。",
        fr = "Passez si vous voulez : PERSONNALISER est dans OPTIONS > ASPECT " +
            "à tout moment.",
        de = "Überspring das ruhig: ANPASSEN ist jederzeit unter " +
            "EINSTELLUNGEN > STIL.",
        it = "Salta pure: PERSONALIZZA è sempre in OPZIONI > ASPETTO.",
        es = "Sáltalo si quieres: PERSONALIZAR está en AJUSTES > ASPECTO " +
            "cuando quieras.",
        pt = "Pule se quiser: PERSONALIZAR está em CONFIGURAÇÕES > VISUAL " +
            "quando quiser.",
        ptPT = "Salte se quiser: PERSONALIZAR está em DEFINIÇÕES > ASPETO " +
            "quando quiser.",
        ko = "건너뛰어도 괜찮아요. 꾸미기는 언제든 설정 > 모양에 있어요."),
    // ── Tab order step
    "ON THE BAR" to Tr(
        ja = "バーに だす", fr = "DANS LA BARRE", de = "IN DER LEISTE",
        it = "NELLA BARRA", es = "EN LA BARRA", pt = "NA BARRA",
        ptPT = "NA BARRA", ko = "바에 표시"),
    "Five at most: hide one to show another. The rest are under MORE." to Tr(
        ja = "5つまで: べつの タブを だすには ひとつ かくしてね。 のこりは " +
            "そのほか の なかに あります。",
        fr = "Cinq au plus : cachez-en un pour en montrer un autre. Les " +
            "autres sont dans PLUS.",
        de = "Höchstens fünf: blende einen aus, um einen anderen zu zeigen. " +
            "Der Rest steht unter MEHR.",
        it = "Al massimo cinque: nascondine uno per mostrarne un altro. Gli " +
            "altri sono in ALTRO.",
        es = "Cinco como máximo: oculta una para mostrar otra. Las demás " +
            "están en MÁS.",
        pt = "No máximo cinco: esconda uma para mostrar outra. As outras " +
            "ficam em MAIS.",
        ptPT = "No máximo cinco: esconda um para mostrar outro. Os outros " +
            "ficam em MAIS.",
        ko = "최대 5개예요. 하나를 숨기면 다른 걸 보일 수 있어요. 나머지는 더보기에 " +
            "있어요."),
    "Six at most: hide one to add another." to Tr(
        ja = "6つまで: べつのを たすには ひとつ かくしてね。",
        fr = "Six au plus : cachez-en un pour en ajouter un autre.",
        de = "Höchstens sechs: blende einen aus, um einen anderen " +
            "hinzuzufügen.",
        it = "Al massimo sei: nascondine uno per aggiungerne un altro.",
        es = "Seis como máximo: oculta uno para añadir otro.",
        pt = "No máximo seis: esconda um para adicionar outro.",
        ptPT = "No máximo seis: esconda um para adicionar outro.",
        ko = "최대 6개예요. 하나를 숨기면 다른 걸 더할 수 있어요."),
)
