package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.di.Services;

/**
 * Base of {@link URLMapping}s: keeps the mapper, resolves to itself and adds the target's services
 * through {@link #addServices(ServletRequest, Services.Builder)}.
 */
public abstract class URLMappingBase implements URLMapping {

  private final RequestMapper mapper;

  protected URLMappingBase(RequestMapper mapper) {
    this.mapper = mapper;
  }

  @Override
  public RequestMapper mapper() {
    return mapper;
  }

  @Override
  public URLMapping refresh() {
    return this;
  }

  @Override
  public URLMapping resolve(ServletRequest request) throws IncorrectURLMappingException, TargetNotAvailableException {
    return this;
  }

  /**
   * Runs {@link #modify(ServletRequest)}, then adds the services for the modified request.
   */
  @Override
  public ServletRequest apply(ServletRequest request, Services.Builder scope) {
    ServletRequest modified = modify(request);
    addServices(modified, scope);
    return mapper.modified(modified);
  }

  /**
   * Adds the services of the target, e.g. a borrowed connection and a hook that returns it when
   * the scope is closed.
   */
  protected abstract void addServices(ServletRequest request, Services.Builder services);

  /**
   * Adapts the request before its services are added; by default it is returned as it is.
   */
  protected ServletRequest modify(ServletRequest request) {
    return request;
  }

  /**
   * Base of the builders of subclasses.
   */
  public abstract static class BuilderBase implements URLMapping.Builder {

    private RequestMapper mapper;

    @Override
    public BuilderBase mapper(RequestMapper mapper) {
      this.mapper = mapper;
      return this;
    }

    protected RequestMapper mapper() {
      return mapper;
    }

    @Override
    public abstract URLMapping build();
  }
}
