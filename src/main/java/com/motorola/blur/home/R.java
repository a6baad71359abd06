package com.motorola.blur.home;

public final class R {

    public static final class styleable {
        public static final int Cling[] = {
            0x7f010001
        };
        public static final int AppsCustomizePagedView[] = {
            0x7f010019,
            0x7f01001a,
            0x7f01001b,
            0x7f01001c,
            0x7f01001d,
            0x7f01001e,
            0x7f01001f,
            0x7f010020
        };
        public static final int CellLayout[] = {
            0x7f010005,
            0x7f010006,
            0x7f010007,
            0x7f010008,

            0x7f010009
        };
        public static final int PagedViewWidget[] = {
            0x7f01000e,
            0x7f01000f
        };
        public static final int PagedViewIcon[] = {
            0x7f01000e,
            0x7f01000f
        };
        public static final int HandleView[] = {
            0x7f010000
        };
        public static final int HolographicLinearLayout[] = {
            0x7f01000d
        };
        public static final int StrokedTextView[] = {
            0x7f01000a,
            0x7f01000b,
            0x7f01000c
        };
        public static final int Hotseat[] = {
            0x7f010003,
            0x7f010004
        };
        public static final int PagedView[] = {
            0x7f010010,
            0x7f010011,
            0x7f010012,
            0x7f010013,
            0x7f010014,
            0x7f010015,
            0x7f010016,
            0x7f010017,
            0x7f010018
        };
        public static final int Workspace[] = {
            0x7f010002,
            0x7f010003,
            0x7f010004
        };
        public static final int Favorite[] = {
            0x7f010021,
            0x7f010022,
            0x7f010023,
            0x7f010024,
            0x7f010025,
            0x7f010026,
            0x7f010027,
            0x7f010028,
            0x7f010029,
            0x7f01002a,
            0x7f01002b
        };
    };
}
