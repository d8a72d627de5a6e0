package personal.com.gmail.dtobinandroid.irishpost;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
