package com.lorlario.cuandollega;

public final class R {
    public static final class array {
        public static final int lineas_array=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int top=0x7f020002;
    }
    public static final class id {
        public static final int EXIT=0x7f070012;
        public static final int adView=0x7f070011;
        public static final int button1=0x7f070010;
        public static final int editText1=0x7f07000f;
        public static final int mainLayout=0x7f070000;
        public static final int spinner1=0x7f070006;
        public static final int spinner3=0x7f070009;
        public static final int spinner4=0x7f07000c;
        public static final int tableLayout1=0x7f070001;
        public static final int tableLayout2=0x7f070002;
        public static final int tableRow1=0x7f070003;
        public static final int tableRow2=0x7f07000d;
        public static final int tableRow3=0x7f070007;
        public static final int tableRow4=0x7f07000a;
        public static final int textView1=0x7f070005;
        public static final int textView2=0x7f07000e;
        public static final int textView3=0x7f070008;
        public static final int textView4=0x7f07000b;
        public static final int textViewMargin=0x7f070004;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int menu=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int calles_prompt=0x7f040002;
        public static final int intersecciones_prompt=0x7f040003;
        public static final int lineas_prompt=0x7f040001;
    }
}
