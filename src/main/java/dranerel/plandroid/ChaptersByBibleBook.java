/*
 * Maps each of 66 constants, Book1 to Book66 in declaration order, to a fixed count read through
 * getValue. The number in a constant's name is its ordinal plus one, so values()[18] is Book19,
 * whose getValue returns 150.
 */
package dranerel.plandroid;

public enum ChaptersByBibleBook {
    Book1(50),
    Book2(40),
    Book3(27),
    Book4(36),
    Book5(34),
    Book6(24),
    Book7(21),
    Book8(4),
    Book9(31),
    Book10(24),
    Book11(22),
    Book12(25),
    Book13(29),
    Book14(36),
    Book15(10),
    Book16(13),
    Book17(10),
    Book18(42),
    Book19(150),
    Book20(31),
    Book21(12),
    Book22(8),
    Book23(66),
    Book24(52),
    Book25(5),
    Book26(48),
    Book27(12),
    Book28(14),
    Book29(3),
    Book30(9),
    Book31(1),
    Book32(4),
    Book33(7),
    Book34(3),
    Book35(3),
    Book36(3),
    Book37(2),
    Book38(14),
    Book39(4),
    Book40(28),
    Book41(16),
    Book42(24),
    Book43(21),
    Book44(28),
    Book45(16),
    Book46(16),
    Book47(13),
    Book48(6),
    Book49(6),
    Book50(4),
    Book51(4),
    Book52(5),
    Book53(3),
    Book54(6),
    Book55(4),
    Book56(3),
    Book57(1),
    Book58(13),
    Book59(5),
    Book60(5),
    Book61(3),
    Book62(5),
    Book63(1),
    Book64(1),
    Book65(1),
    Book66(22);

    /**
     * Set once in the constructor and never changed; across all constants it ranges from 1 to 150.
     */
    private final int value;
    ChaptersByBibleBook(int value){
        this.value = value;
    }

    public int getValue() { return value;}
}
