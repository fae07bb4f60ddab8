/*
 * Checks FakeApplink: http must keep a link to the handler's server while its block runs, return
 * the block's value, and remove the link afterwards; createApplink must refuse a name that is
 * already linked.
 */
package it.com.tormevex.stash.internal.jira.util

import java.util.concurrent.atomic.AtomicInteger

import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner

@RunWith(classOf[JUnitRunner])
class FakeApplinkSpec extends Specification {
  // FakeApplink.http always names its link "Me"
  sequential

  private val notFound: HttpServer.Servlet = (_, exchange) => exchange.sendResponseHeaders(404, -1)

  "FakeApplink" should {
    "link the servlet while the block of http runs, and unlink it afterwards" in {
      val capabilityRequests = new AtomicInteger
      val result = FakeApplink.http { (_, exchange) =>
        if (exchange.getRequestURI.getPath == "/rest/capabilities") capabilityRequests.incrementAndGet()
        exchange.sendResponseHeaders(404, -1)
      } {
        // eventually retries the match, because the capabilities request reaches the handler some
        // time after the link is made.
        capabilityRequests.get must be_>(0).eventually
        "linked"
      }
      result ==== "linked"
      // Linking the same name a second time can only succeed if the first link was removed when
      // the block ended.
      FakeApplink.http(notFound)("linked again") ==== "linked again"
    }

    "refuse a name that is already linked without running the body" in {
      var ran = false
      FakeApplink.http(notFound) {
        FakeApplink.createApplink("Me", "http://localhost") { ran = true } must
          throwA[RuntimeException]("No created resources found")
      }
      ran must beFalse
    }
  }
}
