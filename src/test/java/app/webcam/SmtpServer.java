package app.webcam;

import java.net.URL;
import java.net.URLClassLoader;

/** GreenMail on 127.0.0.1 (user cam, password secret), in a class loader of its own jars: its jakarta.mail clashes with the app's javax.mail. */
public final class SmtpServer {
    public static Object start() throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {jar("com.icegreen.greenmail.util.GreenMail"),
                jar("jakarta.mail.Session"), jar("jakarta.activation.DataHandler"), jar("org.slf4j.Logger")}, ClassLoader.getPlatformClassLoader());
        Class<?> setupClass = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
        Object mail = loader.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setupClass)
                .newInstance(setupClass.getConstructor(int.class, String.class, String.class).newInstance(0, "127.0.0.1", "smtp"));
        ClassLoader sandbox = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            call(mail, "setUser", "cam", "secret");
            call(mail, "start");
        } finally {
            Thread.currentThread().setContextClassLoader(sandbox);
        }
        return mail;
    }

    public static String port(Object mail) throws Exception {
        return String.valueOf(call(call(mail, "getSmtp"), "getPort"));
    }

    public static void stop(Object mail) throws Exception {
        call(mail, "stop");
    }

    private static URL jar(String type) throws Exception {
        String url = SmtpServer.class.getClassLoader().getResource(type.replace('.', '/') + ".class").toString();
        return new URL(url.substring("jar:".length(), url.indexOf("!/")));
    }

    public static Object call(Object target, String name, String... args) throws Exception {
        for (java.lang.reflect.Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) return method.invoke(target, (Object[]) args);
        }
        throw new NoSuchMethodException(name);
    }
}
