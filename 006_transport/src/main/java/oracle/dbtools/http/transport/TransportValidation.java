package oracle.dbtools.http.transport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletContext;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides verification of the services requested transport requirements.
 * During configuration the provided {@link ServletContext} is queried to see if an override to disable
 * the transport verification check is defined.  The default configuration is determined via a {@link Named}
 * configuration parameter.
 *
 */
@Provides
@ApplicationScoped
public class TransportValidation {

    /**
     * One-way flag: nothing shown resets it. Volatile so a disable made on one thread is seen by
     * verifyTransport() callers on others.
     */
    private volatile boolean override;
    private final boolean verifyTransport;

    /**
     * Injects the arguments as part of de-injected construction.
     *
     * @param verifyTransport Default flag indicating if the transport is verified
     */
    @Inject
    TransportValidation(@Named("security.verifySSL") boolean verifyTransport) {
        this.verifyTransport = verifyTransport;
    }

    /**
     * Configures the verification process using runtime configuration provisioned through the {@link ServletContext}.
     *
     * @param ctx Runtime context
     * @return Boolean indicating if the transport is to be verified.
     */
    public boolean configure(ServletContext ctx) {
        // A missing attribute yields null and keeps the injected default; a non-Boolean value
        // throws ClassCastException.
        final Boolean verify = (Boolean)ctx.getAttribute("security.verifySSL");
        // Reference comparison: only the Boolean.FALSE instance disables. TRUE cannot enable
        // verification when the injected default is false.
        if (Boolean.FALSE == verify) {
            disable();
            return false;
        }
        return verifyTransport;
    }

    /**
     * Retrieves the current state of the transport verification.
     *
     * @return Boolean indicating if the transport verification is enabled.
     */
    public boolean verifyTransport() {
        // The override wins over the injected default.
        if (override) {
            return false;
        }
        return verifyTransport;
    }

    /**
     * Disables the transport verification.  Allows context-specific override to be provisioned.
     */
    void disable() {
        override = true;
    }
}
