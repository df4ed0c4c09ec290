// Stand-in for the OneDrive SDK service info provider (OneDrive SDK, not served): holds the signed-in account, none until a sign-in succeeds.
package service;

public class ServiceProvider {
    public final Throttle logger;
    public Object account;

    public ServiceProvider(Throttle logger) {
        this.logger = logger;
    }

    public Object get() {
        return account;
    }
}
