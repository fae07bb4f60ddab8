/*
 * Runs a test body against a fake endpoint that answers capability requests and collects decoded
 * webhook payloads. The handler counts capability requests and decodes every other request body
 * with fromJson into a concurrent queue. The main block waits for two capability requests, runs
 * the body, then polls until check accepts the queued payloads. If either wait times out, it
 * raises an error.
 */
package it.com.tormevex.stash.internal.jira.util

import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConverters._
import scala.io.Source

import org.specs2.execute.EventuallyResults._
import org.specs2.time.TimeConversions

object WebhookTestUtil extends TimeConversions {
  /**
   * Returns the body's result only if the check passes. Each capability name maps to the same
   * webhook callback URL.
   */
  def apply[A, B](capabilities: Iterable[String])(run: => A)(check: Iterable[B] => Boolean)(fromJson: String => B): A = {
    var pingCount = 0
    val pingedKeys = new ConcurrentLinkedQueue[B]

    FakeApplink.http { (url, request) =>
      request.getRequestURI.toASCIIString match {
        case "/rest/capabilities" =>
          // we need to write two responses:
          // 1) the capabilities of the Fake Application Link, so the Jira instance can communicate
          // with it (this servlet)
          // 2) the capabilities of this plugin
          val data = capabilitiesJson(capabilities, url, s"$url/webhook").getBytes("UTF-8")
          request.getResponseHeaders.add("Cache-Control", "max-age=5")
          request.sendResponseHeaders(200, data.length)
          request.getResponseBody.write(data)

          pingCount += 1

        case _ =>
          // Body lines are rejoined with newlines, so a payload spanning several lines is decoded
          // as one string.
          val jsonString = Source.fromInputStream(request.getRequestBody).getLines().mkString("\n")
          pingedKeys.add(fromJson(jsonString))
          request.sendResponseHeaders(200, 0)
      }
    } {
      // wait for at least two capability requests before running the test body
      if (eventually(30, 1.second)(pingCount >= 2)) {
        val result = run
        // The check sees every payload queued so far and is retried up to 10 times, one second
        // apart.
        if (!eventually(10, 1.second)(check(pingedKeys.asScala))) sys.error(s"The check failed on ${pingedKeys.size} webhook(s)")
        result
      } else {
        sys.error(s"Only $pingCount pingback(s) occurred")
      }
    }
  }

  private def capabilitiesJson(capabilities: Iterable[String], baseUrl: String, callbackUrl: String): String = {
    // For capabilities a and b this gives the entries "a" and "b", each set to the callback URL
    // and joined by a comma. An empty list leaves the capabilities object empty.
    val capJson = capabilities.map(cap => s""" "$cap": "$callbackUrl" """).mkString(",")
    s"""
      |{
      |    "links": {
      |        "self": "$baseUrl/rest/capabilities"
      |    },
      |    "application": "stash",
      |    "buildDate": "2013-08-06T11:38:13Z",
      |    "capabilities": {
      |        $capJson
      |    }
      |}
    """.stripMargin
  }
}
