package zenlavex.com.library.libiapbilling;

public final class R {}
