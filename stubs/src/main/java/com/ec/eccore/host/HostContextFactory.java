// Stand-in for the application server's naming: OpenEJB's local context, where a plain name is also tried as a resource id.
package com.ec.eccore.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.openejb.core.LocalInitialContextFactory;

public class HostContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		Context local = new LocalInitialContextFactory().getInitialContext(environment);
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class }, (proxy, method, args) -> {
			try {
				return method.invoke(local, args);
			} catch (InvocationTargetException e) {
				if (method.getName().equals("lookup") && args[0] instanceof String && ((String) args[0]).indexOf(':') < 0
						&& e.getCause() instanceof NamingException) {
					return local.lookup("openejb:Resource/" + args[0]);
				}
				throw e.getCause();
			}
		});
	}
}
