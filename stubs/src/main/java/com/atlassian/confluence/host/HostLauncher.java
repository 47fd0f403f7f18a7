/* Stand-in for Confluence's web server: starts the S3 stand-in and the host, and serves the plugin on 127.0.0.1 with HTTP Basic sign-in. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class HostLauncher {

    public static void main(String[] args) throws Exception {
        HostS3.ensureRunning(Integer.getInteger("s3.port", 9090));
        Server server = serve(Host.start(), Integer.getInteger("host.port", 8090));
        System.out.println("Host serving on " + server.getURI());
        server.join();
    }

    /** Serves the host's plugin on 127.0.0.1:port (0 takes a free one; server.getURI() tells it). */
    public static Server serve(Host host, int port) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder(new BasicSignIn(host)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(RestStack.servlet(host.context())), "/rest/amazon-s3/1.0/*");
        context.addServlet(new ServletHolder(new HostActions(host)), "*.action");
        context.addServlet(new ServletHolder(new HostPages(host)), "/pages/viewpage.action");
        context.addServlet(new ServletHolder(new HostPages(host)), "/admin/index.action");
        context.addServlet(new ServletHolder(new HostPages(host)), "/download/resources/*");
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
        return server;
    }

    /** HTTP Basic with a known user name makes that user the request's current user; the password is not checked. */
    private static class BasicSignIn implements Filter {

        private final Host host;

        BasicSignIn(Host host) {
            this.host = host;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            String header = ((HttpServletRequest) request).getHeader("Authorization");
            if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                // A name the directory does not know sets no user, so the request goes on
                // anonymously; Confluence instead answers bad Basic credentials with 401.
                AuthenticatedUserThreadLocal.set(host.directory().userByName(credentials.split(":", 2)[0]));
            }
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.reset();
            }
        }

        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void destroy() {
        }
    }
}
