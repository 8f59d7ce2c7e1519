package app.avisos.notas.prueba;

public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f020000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;
    }
}
