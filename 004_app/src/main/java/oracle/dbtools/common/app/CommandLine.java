package oracle.dbtools.common.app;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;

/**
 * The program's start: {@code <command> [--option value]... [argument]...}. It builds the
 * application scope, binds the archive as {@code war} and the configuration folder
 * {@code <config.dir>/<archive name without extension>} as {@code conf-folder}, and runs the
 * {@link CommandProvider} whose {@link Command} is named by the first argument.
 */
public class CommandLine {

	public static void main(URL archive, String[] args) throws Exception {
		File war = new File(archive.toURI());
		String name = war.getName().replaceFirst("\\.[^.]*$", "");
		File conf = new File(System.getProperty("config.dir", war.getAbsoluteFile().getParent()), name);
		conf.mkdirs();
		Services.Builder services = ApplicationContext.loadServices(Thread.currentThread().getContextClassLoader());
		services.add(File.class, war, DependencyConstraints.builder().named("war").build());
		ApplicationContext app = new ApplicationContext(null, conf, System.out, System.err, services);
		boolean failed = true;
		try {
			CommandProvider command = args.length == 0 ? null : command(app.services(), args[0]);
			if (command == null) {
				System.err.println("There is no command: " + (args.length == 0 ? "" : args[0]));
			} else {
				command.execute(values(command.getClass().getAnnotation(Command.class), args));
				failed = false;
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		} finally {
			app.close();
		}
		if (failed) {
			System.exit(1);
		}
	}

	private static CommandProvider command(Services services, String name) {
		for (CommandProvider command : services.acquireAll(CommandProvider.class, DependencyConstraints.ANY_CONSTRAINTS)) {
			Command annotation = command.getClass().getAnnotation(Command.class);
			if (annotation != null && annotation.name().equals(name)) {
				return command;
			}
		}
		return null;
	}

	/**
	 * Turns the words after the command name into the values of the command's options, converted
	 * to each option's type, and of its positional arguments, keyed by their names.
	 */
	static Map<String, Object> values(Command command, String[] args) throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		int position = 0;
		for (int i = 1; i < args.length; ++i) {
			if (args[i].startsWith("--")) {
				Option option = option(command, args[i].substring(2));
				if (!option.hasArgument()) {
					values.put(option.name(), Boolean.TRUE);
				} else if (++i < args.length) {
					values.put(option.name(), convert(option.type(), args[i]));
				} else {
					throw new IllegalArgumentException("The option --" + option.name() + " needs a value");
				}
			} else if (position < command.arguments().length) {
				values.put(command.arguments()[position++].name(), args[i]);
			} else {
				throw new IllegalArgumentException("Unexpected argument: " + args[i]);
			}
		}
		return values;
	}

	private static Option option(Command command, String name) {
		for (Option option : command.options()) {
			if (option.name().equals(name)) {
				return option;
			}
		}
		throw new IllegalArgumentException("The command " + command.name() + " has no option --" + name);
	}

	private static Object convert(Class<?> type, String value) throws Exception {
		if (type == String.class) {
			return value;
		}
		try {
			return type.getMethod("valueOf", String.class).invoke(null, value);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Not a value of type " + type.getSimpleName() + ": " + value, e.getCause());
		}
	}
}
