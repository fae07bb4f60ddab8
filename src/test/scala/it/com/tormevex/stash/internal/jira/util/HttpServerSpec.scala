/*
 * Checks that HttpServer serves the handler and passes it the same base URL that the run block
 * receives, and that the server no longer answers once run has returned.
 */
package it.com.tormevex.stash.internal.jira.util

import java.io.IOException

import scala.io.Source

import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner

@RunWith(classOf[JUnitRunner])
class HttpServerSpec extends Specification {
  "HttpServer" should {
    "serve the handler on a free port while run runs, and stop afterwards" in {
      var handlerUrl = ""
      val url = HttpServer { (url, exchange) =>
        handlerUrl = url
        val path = exchange.getRequestURI.getPath.getBytes("UTF-8")
        exchange.sendResponseHeaders(200, path.length)
        exchange.getResponseBody.write(path)
      } { url =>
        Source.fromURL(url + "/some/path").mkString ==== "/some/path"
        url
      }
      handlerUrl ==== url
      // The server has stopped by this point, so reading from the URL fails with an IOException.
      Source.fromURL(url).mkString must throwAn[IOException]
    }
  }
}
