package com.mivalio.lovebird.ngetik.ngekek.offline;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * An in-process HTTP server on loopback for the tests: serves fixed bodies at given paths, and 404
 * for any other path.
 */
public class LocalHttpServer implements AutoCloseable
{
   private final HttpServer server;

   public LocalHttpServer() throws IOException
   {
      this(0);
   }

   /** On the given port (0: any free one), as the sample entries in the resources name one. */
   public LocalHttpServer(int port) throws IOException
   {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", exchange -> {
         exchange.sendResponseHeaders(404, -1);
         exchange.close();
      });
      server.start();
   }

   /** Serves body at path with the given content type. */
   public LocalHttpServer serve(String path, String contentType, byte[] body)
   {
      server.createContext(path, exchange -> {
         exchange.getResponseHeaders().set("Content-Type", contentType);
         exchange.sendResponseHeaders(200, body.length);
         try (OutputStream out = exchange.getResponseBody())
         {
            out.write(body);
         }
      });
      return this;
   }

   /** Serves path with handler (e.g. one that answers slowly). */
   public LocalHttpServer serve(String path, HttpHandler handler)
   {
      server.createContext(path, handler);
      return this;
   }

   /** The URL of path on this server. */
   public String url(String path)
   {
      return "http://localhost:" + server.getAddress().getPort() + path;
   }

   @Override
   public void close()
   {
      server.stop(0);
   }
}
