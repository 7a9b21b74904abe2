// The host's part, standing in for a Red5 server's own conf and loader: it starts the Red5
// classes of stubs/red5/red5-host.xml, then deploys one built webapp folder into them, its
// /WEB-INF/red5-web.xml as a child context whose /WEB-INF/... paths are the folder's own.
package host;

import java.io.File;

import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class Red5Host {

	public static void start(final File webapp) {
		// Red5's Context takes its core beans from the parent context, not from classpath:red5.xml
		System.setProperty("red5.deployment.type", "war");
		FileSystemXmlApplicationContext server = new FileSystemXmlApplicationContext("stubs/red5/red5-host.xml");
		FileSystemXmlApplicationContext app = new FileSystemXmlApplicationContext(new String[] { "/WEB-INF/red5-web.xml" }, false, server) {
			@Override
			protected Resource getResourceByPath(String path) {
				return new FileSystemResource(new File(webapp, path));
			}
		};
		app.refresh();
		// the webapp goes first, while the server's schedulers still run
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			app.close();
			server.close();
		}));
	}

	public static void main(String[] args) {
		start(new File(args.length > 0 ? args[0] : "target/chat"));
	}
}
