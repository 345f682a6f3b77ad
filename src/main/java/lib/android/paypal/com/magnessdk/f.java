/*
 * Holds the collector's settings, built only through the nested builder a: its constructor takes
 * the context, the two a overloads set source and environment, and a() copies all three into a new
 * f. Left unset, source stays MIVEVEL and environment LIVE.
 */
package lib.android.paypal.com.magnessdk;

import android.content.Context;

/**
 * The collector's settings: the app's context, the integration and the environment. Built with
 * {@link f.a}.
 */
public final class f {
  final Context context;
  final g source;
  final a_2 environment;

  /**
   * Private, so an f comes only from a builder's values at the moment a() is called.
   */
  private f(a builder) {
    context = builder.context;
    source = builder.source;
    environment = builder.environment;
  }

  public static final class a {
    private final Context context;
    private g source = g.MIVEVEL;
    private a_2 environment = a_2.LIVE;

    public a(Context context) {
      this.context = context;
    }

    public a a(g source) {
      this.source = source;
      return this;
    }

    public a a(a_2 environment) {
      this.environment = environment;
      return this;
    }

    public f a() {
      return new f(this);
    }
  }
}
