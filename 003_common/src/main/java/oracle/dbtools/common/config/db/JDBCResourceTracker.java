/*
 * Records JDBC objects opened on each request thread so that any left open can be logged and
 * closed when the request ends. When debug.trackResources is true, or tracking is forced, track
 * wraps the pool in a tracing proxy. Its JDBCTracer records each returned object of a traced type
 * in the current thread's ThreadTracker, and drops it when its close or free method is called.
 * startup and shutdown set up and tear down the per-thread holder, and requestStartup installs a
 * fresh tracker for the thread. requestTeardown reports and closes what is still recorded.
 */
package oracle.dbtools.common.config.db;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Wrapper;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import oracle.dbtools.common.app.RequestLifecycle;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.reflect.MethodInvocation;
import oracle.dbtools.common.reflect.MethodInvocationDecorator;
import oracle.dbtools.common.reflect.MethodInvocationTracer;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.PerThread;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.common.util.Throwables;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

@Provides({JDBCResourceTracker.class,Lifecycle.class,RequestLifecycle.class})
@ApplicationScoped
public class JDBCResourceTracker implements Lifecycle, RequestLifecycle{
	private final Configuration conf;
	// Turns tracking on regardless of configuration; the constructor that sets it passes no
	// Configuration, and the || in enabled() then never reads conf.
	private final boolean forceEnabled;
	private final Log log;
	
	// One ThreadTracker per request thread, shared with every JDBCTracer this instance creates.
	private final PerThread<ThreadTracker> tracker = new PerThread<>();
	
	@Inject public JDBCResourceTracker(Log log,Configuration conf){
		this(log, false, conf);
	}
	JDBCResourceTracker(Log log,boolean forceEnabled){
		this(log,forceEnabled, null);
	}

	private JDBCResourceTracker(Log log, boolean forceEnabled, Configuration conf) {
		this.log=log;
		this.forceEnabled=forceEnabled;
		this.conf=conf;
	}
	@Override
	public void requestStartup() {
		tracker.setupThread(new ThreadTracker());
	}
	@Override
	public void requestTeardown() {
		// Relies on requestStartup having installed a tracker on this same thread; leaked
		// resources are logged and closed before the tracker is discarded.
		tracker.get().report(log);
		tracker.teardownThread();		
	}
	@Override
	public void shutdown() {
		tracker.teardown();
	}
	
	@Override
	public void startup() {
		tracker.setup();
	}

	// Returns a tracing proxy of the pool when resource tracking is enabled
	PoolDataSource track(PoolDataSource pool) {
		// Read on each call, so the setting counts when a pool is wrapped, not when this tracker
		// is built.
		if(enabled()){
			JDBCTracer tracer = new JDBCTracer(tracker);
			return (PoolDataSource) new MethodInvocationTracer(tracer,TRACED_TYPES)
				.trace( pool, PoolDataSource.class );
		}
		
		return pool;
	}
	
	private boolean enabled(){
		// Parses the flag text as a Boolean; the default false leaves pools unwrapped.
		return forceEnabled || PrimitiveTypes.valueOf(conf.get("debug.trackResources","false"), Boolean.class);
	}
	private static Method freeMethod(final Class<?> type){
		return Reflections.method(type,"free");
	}
	
	private static Method closeMethod(final Class<?> type){
		return Reflections.method( type,"close" );
	}
	
	// Maps each tracked JDBC type to the method that releases it: close for connections,
	// statements and result sets, free for arrays, LOBs and XML values.
	private static final ImmutableMap<Class<?>,Method> CLOSE_METHODS=
		Immutables.
		< Class<?>,Method > maps(). builder().
		add(Connection.class,closeMethod( Connection.class ) ) .
		add(Statement.class,closeMethod( Statement.class) ) .
		add(ResultSet.class,closeMethod( ResultSet.class ) ) .
		add(Array.class,freeMethod( Array.class ) ) .
		add( Blob.class, freeMethod( Blob.class ) ) .
		add( Clob.class, freeMethod( Clob.class ) ) .
		add( SQLXML.class, freeMethod( SQLXML.class ) )
		.
		build( );
	// Types whose instances are recorded when a traced call returns them: every key of
	// CLOSE_METHODS plus PoolDataSource.
	private static final Class<?>[] TRACED_TYPES=
		CLOSE_METHODS.
		keySet().
		modify().
		< Class<?> >
		add( PoolDataSource.class )
		.
		build().
		< Class[] > toArray( new Class[CLOSE_METHODS.keySet().size()] );
	
	// Record for one tracked object: a per-thread sequence number and the stack captured when the
	// object was returned, both printed in leak reports.
	static class TrackedResource{
		final long id;
		final StackTraceElement[] inception;

		private TrackedResource( long id,
								 StackTraceElement[] inception ){
			this.id=id;
			this.inception=inception;
		}

		@Override public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof TrackedResource))
				return false;
			TrackedResource other = (TrackedResource) obj;
			if (id != other.id)
				return false;
			if (!Arrays.equals(inception, other.inception))
				return false;
			return true;
		}

		@Override public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folds the 64-bit id into an int; for id 5 the high half is 0, so this term is 5.
			result = prime * result + (int) (id ^ (id >>> 32));
			result = prime * result + Arrays.hashCode(inception);
			return result;
		}

		@Override public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("TrackedResource [id=");
			builder.append(id);
			builder.append(", inception=");
			builder.append(Arrays.toString(inception));
			builder.append("]");
			return builder.toString();
		}
		
	}
	
	private static class JDBCTracer extends MethodInvocationDecorator implements Closeable {

		// Returns the unwrapped target when the invocation is a close/free method, otherwise null
		public Object isSelfClose(MethodInvocation invocation) {
			Method method=invocation.method(),closeMethod;
			Object target=invocation.target();
			for(Map.Entry<Class<?>,Method> entry:CLOSE_METHODS.entrySet()){
				Class<?> type = entry.getKey();
				closeMethod=entry.getValue();
				if(Reflections.matches(closeMethod, method)){
					return identity(target, type);
				}
			}
			return null;
		}

		private final PerThread<ThreadTracker> state;

		public JDBCTracer(PerThread<ThreadTracker> tracker) {
			this.state=tracker;
		}

		@Override
		public Object after(MethodInvocation invocation,Object result) {
			// Only objects of a traced type are recorded, and only on a thread whose tracker is
			// set, so calls outside a request pass through untracked.
			if(isTracked(result) && state.isSet()){
				state.get().track(result, Thread.currentThread().getStackTrace());
			}
			return result;
		}
		
		@Override
		public MethodInvocation before(MethodInvocation invocation)throws InvocationTargetException{
			Object identity= isSelfClose( invocation );
			if ( identity != null && state.isSet() ) {
				// Removes by the proxy the call came through; the identity map matches it by
				// reference.
				state.get().release( invocation.proxy() );
			}
			return invocation;
		}
		
		@Override
		public void close() throws IOException {
			state.get().close();
		}

		// strip the wrapper layers and find the innermost identity
		public Object identity(Object target,Class<?> type){
			try{
				Object outerLayer=target,innerLayer=unwrap( outerLayer, type );
				while( innerLayer != outerLayer ) {
					outerLayer=innerLayer;
					innerLayer=unwrap( outerLayer, type );
				}
				return innerLayer;
			} catch ( SQLException e ) {
				return target;
			}
		}

		private Object unwrap( Object obj, Class<?> type ) throws SQLException {
			if ( obj instanceof Wrapper ) {
				Wrapper wrapper=( Wrapper )obj;
				if ( wrapper.isWrapperFor( type ) ) {
					Object unwrapped=wrapper.unwrap( type );
					// A null from unwrap counts as no further layer, which ends the loop in
					// identity.
					if ( unwrapped == null )
						return obj;
					return unwrapped;
				}
			}
			return obj;
		}
		
		private boolean isTracked( Object instance){
			if(instance != null){
				Class<? extends Object> type=instance.getClass();
				for ( Class<?> trackedType : TRACED_TYPES ) {
					// Subtype check, so driver-specific implementations of the traced interfaces
					// are recorded as well.
					if ( trackedType.isAssignableFrom( type ) ) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	private static class ThreadTracker  implements Closeable  {

		private final AtomicLong count;
		/**
		 * Keyed by reference, not equals, so distinct objects that compare equal are still tracked
		 * separately.
		 */
		private final IdentityHashMap<Object,TrackedResource> resources=new IdentityHashMap<>();

		ThreadTracker(){
			// Ids start at 1 on each thread, since incrementAndGet runs before the first id is
			// used.
			count=new AtomicLong( 0 );
		}

		@Override
		public void close() throws IOException {
			// iterate over a copy, closing a resource may release it from the map
			for(Map.Entry<Object,TrackedResource> leaked:leaked().entrySet()){
				Closeables.close( leaked.getKey() );
			}
			resources.clear();
		}

		Map<Object,TrackedResource> leaked() {
			@SuppressWarnings("unchecked")
			Map<Object,TrackedResource> duplicate=(Map<Object,TrackedResource>) resources.clone();
			return duplicate;
		}

		ThreadTracker release( Object resource ) {
			resources.remove( resource );
			return this;
		}

		synchronized void report( Log log ) {
			// Nothing is logged when every recorded resource was released.
			if ( !resources.isEmpty() ) {
				StringBuilder b=new StringBuilder();
				b.append(resources.size()+" resources leaked in thread: "+Thread.currentThread() );
				Map<Object,TrackedResource> duplicate=leaked();
				for(Map.Entry<Object,JDBCResourceTracker.TrackedResource> resource : duplicate.entrySet()){
					Object r=resource.getKey();
					b.append("Resource:\n\t");
					try{
						// For a dynamic proxy, prints its first interface name rather than calling
						// toString, which would be routed to the proxy's handler.
						if (r != null && Proxy.isProxyClass(r.getClass())) {
							Class<?>[] interfaces = r.getClass().getInterfaces();
							if (interfaces != null && interfaces.length > 0) {
								b.append(interfaces[0].getName());
								b.append("\n");
							} else {
								b.append(r);
								b.append("\n");
							}
						} else {
							b.append(r);
						}
					}catch(Exception e){
						// Falls back to class name and hash code when describing the resource
						// throws.
						b.append(r.getClass().getName() +"@" + Integer.toHexString(r.hashCode()));
					}
					b.append("Id:\n\t");
					if ((resource != null) &&(resource.getValue() != null))
						b.append(resource.getValue().id) ;
					
					b.append("\n");
					b.append("Created at:\n\n");					
					Throwables.stackTrace( b, resource.getValue().inception );
					// Closes each leaked resource after describing it; the loop runs over a copy
					// because closing can remove the entry from resources.
					Closeables.close( r );
				}
				log.severe( b.toString() );
			}
		}
		
		
		ThreadTracker track(Object resource,StackTraceElement[] inception){
			// Tracking the same object again replaces its record with a new id and stack.
			resources.put( resource, new TrackedResource( count.incrementAndGet(),inception));
			return this;
		}
	}
	
}
