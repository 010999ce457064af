package oracle.dbtools.http.auth;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The service through which privilege definitions find the
 * {@link oracle.dbtools.plugin.api.security.AuthorizationConstraint}s of a request.
 */
@Provides
@ApplicationScoped
public class AuthorizationConstraints {

  @Inject
  public AuthorizationConstraints() {
  }
}
