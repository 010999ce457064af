package oracle.dbtools.common.app;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Starts every {@link Lifecycle} service of the application scope when the application starts,
 * and stops them, in reverse order, when it stops. A service that fails is logged and skipped.
 */
@Provides(ApplicationLifeCycle.class)
@ApplicationScoped
public class Lifecycles implements ApplicationLifeCycle {

	@Override
	public void startup(ApplicationContext context) {
		// Each provider is made on its own, so one that cannot be made does not stop the others.
		for (Class<?> provider : context.services().providers(Lifecycle.class)) {
			try {
				Lifecycle lifecycle = (Lifecycle) context.services().acquire(provider);
				lifecycle.startup();
				started.add(lifecycle);
			} catch (RuntimeException e) {
				FallbackLog.log().severe(e);
			}
		}
	}

	@Override
	public void shutdown(ApplicationContext context) {
		ListIterator<Lifecycle> iter = started.listIterator(started.size());
		while (iter.hasPrevious()) {
			try {
				iter.previous().shutdown();
			} catch (RuntimeException e) {
				FallbackLog.log().severe(e);
			}
		}
		started.clear();
	}

	private final List<Lifecycle> started = new ArrayList<Lifecycle>();
}
