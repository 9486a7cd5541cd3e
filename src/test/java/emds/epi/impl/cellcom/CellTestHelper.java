package emds.epi.impl.cellcom;

import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.util.ClassLoaderHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Configurations, child cells and bounded waits of the tests.
 */
public class CellTestHelper {

	/**
	 * Appended to an H2 URL, so each new database runs the cellcom schema script when it opens.
	 */
	public static final String SCHEMA = ";INIT=RUNSCRIPT FROM 'classpath:/emds/epi/impl/cellcom/cellcom-schema.sql'";

	public static ConfigurationElement element(String xml) throws Exception {
		return ConfigurationElement.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Registers the services that the persistence needs, as the sample configurations do, on an in-memory database
	 */
	public static void registerBaseServices(String database) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps an H2 in-memory database while no connection is open, so rows
		// committed in one context are seen in the next.
		Object parameters = ClassLoaderHelper.loadTypedClassFromConfiguration(element(
				"<service class='emds.epi.impl.baseservice.ParameterService'>"
				+ "<parameter name='runtime.nodeid' value='nodeT'/><parameter name='runtime.cellname' value='T'/>"
				+ "<parameter name='runtime.database.url' value=\"jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1" + SCHEMA + "\"/>"
				+ "</service>"), Object.class);
		// The same parameter service object is registered under both names.
		ServiceRegistry.registerService("MasterdataService", parameters);
		ServiceRegistry.registerService("EnvironmentSettingsService", parameters);
		ServiceRegistry.registerService("IdentityService", new emds.epi.impl.identityservice.IdentityServiceImpl());
	}

	/**
	 * Starts cell A in this JVM as CellTester does, and waits for its link to B
	 */
	public static CellCommunicationServiceImpl startA(File config) throws Exception {
		CellTester.main(new String[] { config.getPath() });
		CellCommunicationServiceImpl cells = ServiceRegistry.getServiceInstance("CellCommunicationService", CellCommunicationServiceImpl.class);
		waitFor("link to B", 40000, () -> isLinked(cells, "B"));
		return cells;
	}

	/**
	 * @return true, when a connection to the cell has done its connect procedure
	 */
	public static boolean isLinked(CellCommunicationServiceImpl cells, String cell) throws Exception {
		try {
			// TechnicalException means the cell has no node or route yet, which counts as not
			// linked.
			return cells.getCellNodeForCell(cell).getCellConnection() != null;
		} catch (TechnicalException e) {
			return false;
		}
	}

	/**
	 * @return true, when no thread of the cell module runs in this JVM
	 */
	public static boolean noCellThreads() {
		// Cell threads are recognised by names that start with the package name.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("emds.epi.impl.cellcom"));
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Writes the sample configuration with the given port for B, its database in the folder, and the replacements
	 */
	public static File config(String sample, int port, File folder, String... replacements) throws IOException {
		String text = new String(Files.readAllBytes(new File("conf/" + sample + ".xml").toPath()), StandardCharsets.UTF_8)
				.replace("47110", String.valueOf(port)).replace("./data/", folder.getAbsolutePath() + "/");
		// Replacements come in pairs of search text and new text; an odd count makes the last
		// lookup throw.
		for (int i = 0; i < replacements.length; i += 2) {
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		File file = new File(folder, sample + ".xml");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Starts a cell as a child process like the README's command; its output goes to a log beside the configuration
	 */
	public static Process startCell(File config, String mainClass) throws IOException {
		// Relative paths, so the tests must run from the project root with target/lib filled.
		String classpath = "target/classes" + File.pathSeparator + "target/test-classes" + File.pathSeparator + "target/lib/*";
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath, mainClass, config.getPath())
				.redirectErrorStream(true).redirectOutput(log(config)).start();
	}

	public static File log(File config) {
		return new File(config.getPath() + ".log");
	}

	public static String readLog(File config) throws IOException {
		return new String(Files.readAllBytes(log(config).toPath()), StandardCharsets.UTF_8);
	}

	public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		// Polls every 200 ms. An exception from the condition ends the wait at once.
		while (System.currentTimeMillis() < end) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(200);
		}
		fail("Timed out waiting for " + what);
	}
}
