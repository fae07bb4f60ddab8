/*
 * Functional tests POST to the repository's reindex REST endpoint and check the HTTP status. An
 * admin using basic auth gets 204, while a user granted only REPO_WRITE gets 401. Both cases go
 * through one helper that takes the expected status and a function that adds credentials to the
 * request.
 */
package it.com.tormevex.stash.internal.jira.index.rest

import com.atlassian.stash.test.{DefaultFuncTestData, TestContext}
import com.atlassian.stash.user.Permission
import com.jayway.restassured.RestAssured._
import com.jayway.restassured.specification.RequestSpecification
import org.junit.runner.RunWith
import org.specs2.matcher.MatchResult
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner

@RunWith(classOf[JUnitRunner])
class JiraIndexResourceSpec extends Specification {
  private def reindex(status: Int, handleRequest: RequestSpecification => RequestSpecification = identity): MatchResult[Int] = {
    val url = (DefaultFuncTestData.getRepositoryRestURL("jira-dev", "latest",
      DefaultFuncTestData.getProject1, DefaultFuncTestData.getProject1Repository1) +
      "/reindex")
    // The status is set as a RestAssured expectation and also compared by specs2 against the
    // returned code. The default identity sends the request with no credentials.
    handleRequest(expect().statusCode(status).given().when()).post(url).getStatusCode ==== status
  }

  "JiraIndexResource" should {
    "reindex" in {
      reindex(204, _.given()
        .auth().preemptive().basic(DefaultFuncTestData.getAdminUser, DefaultFuncTestData.getAdminPassword))
    }

    "requires repo admin" in {
      val user = "someuser"
      val context = new TestContext()
      context.user(user)
      context.repositoryPermission(
        DefaultFuncTestData.getProject1,
        DefaultFuncTestData.getProject1Repository1,
        user,
        Permission.REPO_WRITE
      )
      try {
        reindex(401, _.given().auth().preemptive().basic(user, user))
      }
      finally {
        // Cleanup runs in finally, so the temporary user and its permission are removed even when
        // the request or the assertion fails.
        context.cleanup()
      }
    }
  }

}
