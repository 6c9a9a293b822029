// Stand-in for the host application: boots the container, database, JMS, SMTP and login, and plays its controller, web dispatcher, download servlet and scheduler.
package com.ec.eccore.host;

import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.BusinessActionConfig;
import com.ec.eccore.controller.event.SchedulerUserEvent;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.download.ICharDownloadContent;
import com.ec.eccore.util.download.IDownloadContent;
import com.ec.eccore.util.security.loginmodule.InVMLoginModule;
import com.ec.frmw.mhm.model.web.MessageBrokerModel;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.ejb.embeddable.EJBContainer;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.SecurityService;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Commands: sql FILE | action CLASS [EVENT.xml] [name=value ...] | schedule CLASS [name=value ...]
 * | model CONFIG.xml [name=value ...] | download CLASS [name=value ...] | call JNDI-NAME METHOD [ARG ...]
 */
public class Launcher {

	private static final String INBOUND_QUEUE = "queue/ECMHMInboundQueue";

	private static EJBContainer container;
	private static GreenMail smtp;
	private static String dbUrl;

	/** Runs the commands, separated by "--", in one start of the host. */
	public static void main(String[] args) throws Exception {
		int status = 0;
		try {
			start();
			int from = 0;
			for (int i = 0; i <= args.length; i++) {
				if (i == args.length || args[i].equals("--")) {
					status = Math.max(status, run(System.out, java.util.Arrays.copyOfRange(args, from, i)));
					from = i + 1;
				}
			}
			finish(System.out);
		} finally {
			stop();
		}
		System.exit(status);
	}

	/** Boots the SMTP server, the database and the container, once. */
	public static synchronized void start() throws Exception {
		if (container != null) {
			return;
		}
		java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
		java.util.logging.Logger.getLogger("OpenEJB").setLevel(java.util.logging.Level.WARNING);
		smtp = new GreenMail(new ServerSetup(Integer.parseInt(CustomiseMgr.getSetting("smtp.port")), "127.0.0.1", "smtp"));
		smtp.start();
		dbUrl = "jdbc:h2:" + new File(CustomiseMgr.getSetting("db.path")).getAbsolutePath() + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE";
		HostDatabase.createIfEmpty(dbUrl);
		System.setProperty("java.security.auth.login.config", new File(Launcher.class.getResource("/login.config").toURI()).getAbsolutePath());

		Properties p = new Properties();
		p.put(EJBContainer.APP_NAME, "ec-app");
		p.put("ecDS", "new://Resource?type=DataSource");
		p.put("ecDS.JdbcDriver", "org.h2.Driver");
		p.put("ecDS.JdbcUrl", dbUrl);
		p.put("ecDS.UserName", "sa");
		p.put("ecDS.Password", "");
		p.put("ecDS.JtaManaged", "true");
		p.put("amq", "new://Resource?type=ActiveMQResourceAdapter");
		p.put("amq.BrokerXmlConfig", "broker:(vm://b)/b?useJmx=false&persistent=false");
		p.put("amq.ServerUrl", "vm://b?create=false");
		p.put("ConnectionFactory", "new://Resource?type=javax.jms.ConnectionFactory");
		p.put("ConnectionFactory.ResourceAdapter", "amq");
		p.put("mdbs", "new://Container?type=MESSAGE");
		p.put("mdbs.ResourceAdapter", "amq");
		p.put(INBOUND_QUEUE, "new://Resource?type=javax.jms.Queue");
		p.put("mdb.activation.subscriptionDurability", "NonDurable");
		for (String mail : new String[] { "java:jboss/mail/ECMHMMail", "java:Mail" }) {
			p.put(mail, "new://Resource?type=javax.mail.Session");
			p.put(mail + ".mail.smtp.host", "127.0.0.1");
			p.put(mail + ".mail.smtp.port", CustomiseMgr.getSetting("smtp.port"));
			p.put(mail + ".mail.from", CustomiseMgr.getSetting("mail.from"));
		}
		container = EJBContainer.createEJBContainer(p);
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, HostContextFactory.class.getName());
	}

	public static synchronized void stop() {
		if (container != null) {
			container.close();
			container = null;
		}
		if (smtp != null) {
			smtp.stop();
			smtp = null;
		}
	}

	/** Runs one command as the configured user; returns 0, or 1 when the command failed. */
	public static int run(PrintStream out, String... args) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		String file = null;
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0) {
				params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			} else {
				file = args[i];
			}
		}
		Object token = login();
		try {
			return command(out, args, file, params);
		} catch (Exception e) {
			out.println("failed: " + e);
			return 1;
		} finally {
			logout(token);
		}
	}

	private static int command(PrintStream out, String[] args, String file, Map<String, String> params) throws Exception {
		switch (args[0]) {
			case "sql":
				try (Connection conn = DriverManager.getConnection(dbUrl, "sa", ""); Reader script = new java.io.FileReader(args[1])) {
					org.h2.tools.RunScript.execute(conn, script);
				}
				return 0;
			case "action":
				UserEvent event = userEvent(new UserEvent(), file, params);
				AbstractBusinessAction action = (AbstractBusinessAction) Class.forName(args[1]).getDeclaredConstructor().newInstance();
				action.init(event);
				return print(out, controller().execute(action));
			case "schedule":
				return print(out, schedule(args[1], params));
			case "model":
				MessageBrokerModel model = new MessageBrokerModel();
				model.setConfiguration(new SAXReader().read(new File(args[1])).getRootElement());
				ViewEvent viewEvent = new ViewEvent();
				params.forEach(viewEvent::setParameter);
				model.init(viewEvent);
				out.println(model.toXml());
				return 0;
			case "download":
				download(out, args[1], params);
				return 0;
			case "call":
				call(out, args);
				return 0;
			default:
				out.println("unknown command " + args[0]);
				return 1;
		}
	}

	/** Waits until the inbound queue is drained, then prints each mail the SMTP server received. */
	public static void finish(PrintStream out) throws Exception {
		awaitInbound();
		for (MimeMessage mail : smtp.getReceivedMessages()) {
			out.println("MAIL to " + String.join(", ", mail.getHeader("To")) + ": " + mail.getSubject());
			printPart(out, mail);
		}
	}

	/** Polls the broker until the inbound queue holds no message (at most five minutes). */
	public static void awaitInbound() throws Exception {
		long deadline = System.currentTimeMillis() + 300000;
		while (pendingInbound() > 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
	}

	private static long pendingInbound() throws Exception {
		Destination queue = BrokerRegistry.getInstance().findFirst().getRegionBroker().getDestinationMap().get(new ActiveMQQueue(INBOUND_QUEUE));
		return queue == null ? 0 : queue.getDestinationStatistics().getMessages().getCount();
	}

	private static void printPart(PrintStream out, Part part) throws Exception {
		if (part.getContent() instanceof Multipart) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				printPart(out, multipart.getBodyPart(i));
			}
		} else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null) {
			out.println("ATTACHMENT " + part.getFileName());
		} else {
			out.println(part.getContent());
		}
	}

	private static HostController controller() throws Exception {
		return (HostController) InitialContext.doLookup(HostController.JNDI_APP_NAME);
	}

	private static int print(PrintStream out, Object result) {
		UserEventResponse response = (UserEventResponse) result;
		out.println("status " + response.getStatusCode());
		if (response.getText() != null) {
			out.println(response.getText());
		}
		return 0;
	}

	/** The event file: parameter elements, screen and businessAction arg lists, a stateId attribute and a data document. */
	private static UserEvent userEvent(UserEvent event, String file, Map<String, String> params) throws Exception {
		if (file != null) {
			Element root = new SAXReader().read(new File(file)).getRootElement();
			for (Iterator it = root.elementIterator("parameter"); it.hasNext();) {
				Element param = (Element) it.next();
				event.setParameter(param.attributeValue("name"), param.attributeValue("value"));
			}
			if (root.element("screen") != null) {
				event.setScreenArgs(root.element("screen"));
			}
			for (Iterator it = root.elementIterator("businessAction"); it.hasNext();) {
				event.getAction().getBusinessActionClassConfigs().add(new BusinessActionConfig((Element) it.next()));
			}
			event.setStateID(root.attributeValue("stateId"));
			if (root.element("data") != null) {
				event.setDocument(DocumentHelper.createDocument(root.element("data").createCopy()));
			}
		}
		params.forEach(event::setParameter);
		return event;
	}

	/** As a download servlet: the content is opened first, as the headers may depend on it. */
	private static void download(PrintStream out, String className, Map<String, String> params) throws Exception {
		IDownloadContent content = (IDownloadContent) Class.forName(className).getDeclaredConstructor().newInstance();
		content.init(params);
		try {
			boolean chars = content instanceof ICharDownloadContent && !"stream".equals(CustomiseMgr.getSetting("download.mode"));
			Reader reader = chars ? ((ICharDownloadContent) content).getReader() : null;
			InputStream stream = chars ? null : content.getInputStream();
			out.println("Content-Type: " + content.getContentType());
			out.println("Content-Disposition: " + content.getContentDisposition());
			out.println();
			if (reader != null) {
				java.io.Writer writer = new java.io.OutputStreamWriter(out, java.nio.charset.StandardCharsets.UTF_8);
				reader.transferTo(writer);
				writer.flush();
			} else if (stream != null) {
				stream.transferTo(out);
			}
			out.println();
		} finally {
			content.cleanup();
		}
	}

	/**
	 * As another module of the host calling a bean: the method of that name and argument count, each
	 * argument a String or built by its type's String constructor. Prints each result; of an EJB
	 * object, its key and the values of its remote getters.
	 */
	private static void call(PrintStream out, String[] args) throws Exception {
		Object bean = new InitialContext().lookup(args[1]);
		for (Method method : bean.getClass().getMethods()) {
			if (method.getName().equals(args[2]) && method.getParameterCount() == args.length - 3) {
				Object[] values = new Object[args.length - 3];
				for (int i = 0; i < values.length; i++) {
					Class<?> type = method.getParameterTypes()[i];
					values[i] = type == String.class ? args[i + 3] : type.getConstructor(String.class).newInstance(args[i + 3]);
				}
				Object result;
				try {
					result = method.invoke(bean, values);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
				for (Object item : result instanceof java.util.Collection ? (java.util.Collection<?>) result : java.util.Collections.singleton(result)) {
					if (item instanceof javax.ejb.EJBObject) {
						out.print(((javax.ejb.EJBObject) item).getPrimaryKey());
						for (Method getter : item.getClass().getInterfaces()[0].getMethods()) {
							if (getter.getName().startsWith("get") && getter.getParameterCount() == 0 && getter.getDeclaringClass() != javax.ejb.EJBObject.class) {
								out.print(" " + getter.getName().substring(3) + "=" + getter.invoke(item));
							}
						}
						out.println();
					} else {
						out.println(item);
					}
				}
				return;
			}
		}
		throw new NoSuchMethodException(args[2]);
	}

	static Object login() throws Exception {
		String user = CustomiseMgr.getSetting("user");
		SecurityService<Object> security = SystemInstance.get().getComponent(SecurityService.class);
		Object token = security.login(user, InVMLoginModule.getExternalUserPassword(user));
		security.associate(token);
		return token;
	}

	static void logout(Object token) throws Exception {
		SecurityService<Object> security = SystemInstance.get().getComponent(SecurityService.class);
		security.disassociate();
		security.logout(token);
	}

	/** Fires the action once through a one-shot Quartz trigger (so it has no next fire time), and waits for that run. */
	private static Object schedule(String className, Map<String, String> params) throws Exception {
		CompletableFuture<Object> done = new CompletableFuture<Object>();
		ScheduledAction.pending = done;
		Properties quartz = new Properties();
		quartz.put("org.quartz.scheduler.instanceName", "host");
		quartz.put("org.quartz.threadPool.threadCount", "1");
		quartz.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		Scheduler scheduler = new StdSchedulerFactory(quartz).getScheduler();
		try {
			scheduler.start();
			org.quartz.JobDataMap data = new org.quartz.JobDataMap();
			data.put("class", className);
			data.put("params", params);
			data.put("classLoader", Thread.currentThread().getContextClassLoader());
			scheduler.scheduleJob(JobBuilder.newJob(ScheduledAction.class).usingJobData(data).build(),
					TriggerBuilder.newTrigger().startNow().build());
			return done.get();
		} finally {
			scheduler.shutdown(true);
		}
	}

	/** The scheduler's job: a SchedulerUserEvent with the Quartz context, init, then the controller's execute. */
	public static class ScheduledAction implements Job {

		static CompletableFuture<Object> pending;

		@SuppressWarnings("unchecked")
		public void execute(JobExecutionContext context) {
			CompletableFuture<Object> done = pending;
			if (done == null || done.isDone()) {
				return;
			}
			Thread.currentThread().setContextClassLoader((ClassLoader) context.getMergedJobDataMap().get("classLoader"));
			try {
				Object token = login();
				try {
					Class<?> type = Class.forName(context.getMergedJobDataMap().getString("class"));
					AbstractBusinessAction action = (AbstractBusinessAction) type.getDeclaredConstructor().newInstance();
					SchedulerUserEvent event = (SchedulerUserEvent) userEvent(new SchedulerUserEvent(context), null,
							(Map<String, String>) context.getMergedJobDataMap().get("params"));
					Method init;
					try {
						init = type.getMethod("init", SchedulerUserEvent.class);
					} catch (NoSuchMethodException e) {
						init = type.getMethod("init", UserEvent.class);
					}
					init.invoke(action, event);
					done.complete(controller().execute(action));
				} finally {
					logout(token);
				}
			} catch (Throwable e) {
				done.completeExceptionally(e);
			}
		}
	}
}
