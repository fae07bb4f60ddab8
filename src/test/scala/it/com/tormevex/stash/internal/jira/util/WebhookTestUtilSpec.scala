/*
 * Checks WebhookTestUtil against Stash. A reindex of PROJECT_1/rep_1 must reach both named
 * webhooks and the block's result must be returned. A check that never turns true must end in a
 * RuntimeException.
 */
package it.com.tormevex.stash.internal.jira.util

import com.atlassian.stash.test.DefaultFuncTestData._
import com.jayway.restassured.RestAssured.given
import com.jayway.restassured.path.json.JsonPath
import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner

@RunWith(classOf[JUnitRunner])
class WebhookTestUtilSpec extends Specification {
  // FakeApplink.http always names its link "Me"
  sequential

  "WebhookTestUtil" should {
    "catch the webhooks of a reindex once Stash has asked for the capabilities" in {
      val repository = (getProject1, getProject1Repository1)
      var checked = List[(String, String)]()
      // The three argument lists are the block to run, the check over all converted payloads, and
      // the conversion of each JSON payload, here into its project key and slug.
      val result = WebhookTestUtil(Seq("first", "second")) {
        given().auth().preemptive().basic(getAdminUser, getAdminPassword)
          .post(getRepositoryRestURL("jira-dev", "latest", getProject1, getProject1Repository1) + "/reindex")
          .then().statusCode(204)
        "reindexed"
      } { (payloads: Iterable[(String, String)]) =>
        checked = payloads.toList
        checked.contains(repository)
      } { json =>
        val payload = JsonPath.from(json)
        (payload.getString("projectKey"), payload.getString("repositorySlug"))
      }
      result ==== "reindexed"
      // The list has two entries, one for each webhook name given, and each carries the reindexed
      // repository.
      checked ==== List(repository, repository)
    }

    "fail when the check stays false" in {
      WebhookTestUtil(Seq("dev-status"))("run") { (_: Iterable[String]) => false }(identity) must throwA[RuntimeException]
    }
  }
}
