package com.garromex.app.companion.data

/**
 * Item id -> bag pocket index, for Quetzal.
 *
 * Items not listed here have no pocket mapping.
 */
val itemPocketsQuetzal: Map<Int, Int> = mapOf(
    1 to 1, 2 to 1, 3 to 1, 4 to 1, 5 to 1, 6 to 1, 7 to 1, 8 to 1, 9 to 1, 10 to 1,
    11 to 1, 12 to 1, 13 to 1, 14 to 1, 15 to 1, 16 to 1, 17 to 1, 18 to 1, 19 to 1,
    20 to 1, 21 to 1, 22 to 1, 23 to 1, 24 to 1, 25 to 1, 26 to 1, 27 to 1,

    461 to 4,

    514 to 3, 515 to 3, 516 to 3, 517 to 3, 518 to 3, 519 to 3, 520 to 3,
    521 to 3, 522 to 3, 523 to 3, 524 to 3, 525 to 3, 526 to 3, 527 to 3,
    528 to 3, 529 to 3, 530 to 3, 531 to 3, 532 to 3, 533 to 3, 534 to 3,
    535 to 3, 536 to 3, 537 to 3, 538 to 3, 539 to 3, 540 to 3, 541 to 3,
    542 to 3, 543 to 3, 544 to 3, 545 to 3, 546 to 3, 547 to 3, 548 to 3,
    549 to 3, 550 to 3, 551 to 3, 552 to 3, 553 to 3, 554 to 3, 555 to 3,
    556 to 3, 557 to 3, 558 to 3, 559 to 3, 560 to 3, 561 to 3, 562 to 3,
    563 to 3, 564 to 3, 565 to 3, 566 to 3, 567 to 3, 568 to 3, 569 to 3,
    570 to 3, 571 to 3, 572 to 3, 573 to 3, 574 to 3, 575 to 3, 576 to 3,
    577 to 3, 578 to 3, 579 to 3, 580 to 3, 581 to 3,

    582 to 2, 583 to 2, 584 to 2, 585 to 2, 586 to 2, 587 to 2, 588 to 2,
    589 to 2, 590 to 2, 591 to 2, 592 to 2, 593 to 2, 594 to 2, 595 to 2,
    596 to 2, 597 to 2, 598 to 2, 599 to 2, 600 to 2, 601 to 2, 602 to 2,
    603 to 2, 604 to 2, 605 to 2, 606 to 2, 607 to 2, 608 to 2, 609 to 2,
    610 to 2, 611 to 2, 612 to 2, 613 to 2, 614 to 2, 615 to 2, 616 to 2,
    617 to 2, 618 to 2, 619 to 2, 620 to 2, 621 to 2, 622 to 2, 623 to 2,
    624 to 2, 625 to 2, 626 to 2, 627 to 2, 628 to 2, 629 to 2, 630 to 2,
    631 to 2,

    682 to 2, 683 to 2, 684 to 2, 685 to 2, 686 to 2, 687 to 2, 688 to 2, 689 to 2,

    690 to 4, 691 to 4, 692 to 4, 693 to 4, 694 to 4, 695 to 4, 696 to 4, 697 to 4,
    698 to 4, 699 to 4, 700 to 4, 701 to 4, 702 to 4, 703 to 4, 704 to 4, 705 to 4,
    706 to 4, 707 to 4, 708 to 4, 709 to 4, 710 to 4, 711 to 4, 712 to 4, 713 to 4,
    714 to 4, 715 to 4, 716 to 4, 717 to 4, 718 to 4, 719 to 4, 720 to 4, 721 to 4,
    722 to 4, 723 to 4, 724 to 4, 725 to 4, 726 to 4, 727 to 4, 728 to 4, 729 to 4,
    730 to 4, 731 to 4, 732 to 4, 733 to 4, 734 to 4, 735 to 4, 736 to 4, 737 to 4,
    738 to 4, 739 to 4, 740 to 4, 741 to 4, 742 to 4, 743 to 4, 744 to 4, 745 to 4,
    746 to 4, 747 to 4, 748 to 4, 749 to 4, 750 to 4, 751 to 4, 752 to 4, 753 to 4,
    754 to 4, 755 to 4, 756 to 4, 757 to 4,

    772 to 4, 773 to 4, 774 to 4,

    805 to 4,
    807 to 4,
    818 to 4,
    878 to 4, 879 to 4, 880 to 4, 881 to 4, 882 to 4,
    883 to 4, 884 to 4, 885 to 4, 886 to 4, 887 to 4, 888 to 4,
    889 to 4,
)
