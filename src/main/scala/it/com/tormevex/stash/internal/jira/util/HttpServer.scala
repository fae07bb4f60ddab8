/*
 * Starts a temporary HTTP server on a port the OS picks, passes each request to a caller-supplied
 * function along with the server's base URL, and runs a block with that URL before stopping the
 * server.
 */
package it.com.tormevex.stash.internal.jira.util

import java.net.InetSocketAddress
import java.util.concurrent.Executors

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer => JHttpServer}

object HttpServer {
  type URL = String
  type Servlet = (String, HttpExchange) => Unit

  def apply[T](servlet: Servlet)(run : URL => T) : T = {

    // Maybe the InetAddress.getLocalHost would be a better choice for real network interface
    val addr = new InetSocketAddress(0)
    // Port 0 asks the OS for any free port, and a backlog of 0 uses the system default.
    val server = JHttpServer.create(addr, 0)

    // get automatically assigned port number
    val url = "http://localhost:" + server.getAddress.getPort

    server.createContext("/", new HttpHandler() {
      override def handle(exchange: HttpExchange): Unit = {
        try{
          servlet(url, exchange)
        }finally{
          // Closing the exchange in finally ends each response even when the servlet throws.
          exchange.close()
        }
      }
    })

    val executor = Executors.newCachedThreadPool()
    server.setExecutor(executor)
    server.start()

    try{
      run(url)
    }finally{
      // This cleanup runs even if run throws, so no server or pool threads outlive the call.
      server.stop(0)
      executor.shutdown()
    }
  }

}
