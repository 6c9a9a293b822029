// Stand-in for the host framework's in-VM login module: logs a user in to the container's security service from users.properties.
package com.ec.eccore.util.security.loginmodule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.SecurityService;

public class InVMLoginModule implements LoginModule {

	private CallbackHandler handler;
	private String user;
	private String password;
	private Object token;

	/** The user's password in the container's user store (users.properties). */
	public static String getExternalUserPassword(String userId) {
		Properties users = new Properties();
		try (InputStream in = InVMLoginModule.class.getResourceAsStream("/users.properties")) {
			users.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("users.properties not readable", e);
		}
		return users.getProperty(userId);
	}

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.handler = callbackHandler;
	}

	public boolean login() throws LoginException {
		NameCallback name = new NameCallback("user");
		PasswordCallback pass = new PasswordCallback("password", false);
		try {
			handler.handle(new Callback[] { name, pass });
		} catch (IOException | UnsupportedCallbackException e) {
			throw new LoginException(e.toString());
		}
		user = name.getName();
		password = pass.getPassword() == null ? null : new String(pass.getPassword());
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean commit() throws LoginException {
		SecurityService<Object> security = SystemInstance.get().getComponent(SecurityService.class);
		token = security.login(user, password);
		security.associate(token);
		return true;
	}

	public boolean abort() {
		token = null;
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean logout() throws LoginException {
		if (token != null) {
			SecurityService<Object> security = SystemInstance.get().getComponent(SecurityService.class);
			security.disassociate();
			security.logout(token);
			token = null;
		}
		return true;
	}
}
