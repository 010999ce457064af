package oracle.dbtools.http.auth;

import java.util.Objects;

import javax.servlet.ServletRequest;

import oracle.dbtools.auth.domain.IdentityDomain;

/**
 * Ties requests to the identity domain of their URL mapping, so that their users are
 * authenticated in that domain.
 */
public final class IdentityDomains {

  /**
   * The request attribute holding the {@link IdentityDomain} of a request.
   */
  public static final String IDENTITY_DOMAIN = IdentityDomain.class.getName();

  private static final IdentityDomains INSTANCE = new IdentityDomains();

  private IdentityDomains() {
  }

  public static IdentityDomains instance() {
    return INSTANCE;
  }

  /**
   * Tags the request with the identity domain, {@link IdentityDomain#none()} for none.
   *
   * @throws NullPointerException if the identity domain is null
   */
  public ServletRequest validateAndAddIdentityDomain(ServletRequest request, IdentityDomain identityDomain) {
    request.setAttribute(IDENTITY_DOMAIN, Objects.requireNonNull(identityDomain));
    return request;
  }
}
