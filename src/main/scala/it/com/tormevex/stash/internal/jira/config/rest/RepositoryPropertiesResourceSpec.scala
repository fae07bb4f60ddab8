/*
 * Functional tests that call the repository properties REST endpoint of a running server over HTTP
 * with REST Assured, checking status codes and response bodies. Each example calls one of four
 * helpers (set, get, list, remove), passing the expected status, a function that adds basic
 * authentication for an admin or regular user, and a substring the body must contain. All helpers
 * build URLs from one base URL for the first project's first repository, so every example works on
 * the same stored properties.
 */
package it.com.tormevex.stash.internal.jira.config.rest

import javax.ws.rs.core.Response.Status

import com.atlassian.stash.test.DefaultFuncTestData._
import com.jayway.restassured.RestAssured.expect
import com.jayway.restassured.http.ContentType
import com.jayway.restassured.specification.RequestSpecification
import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner

/**
 * Functional tests for the repository properties REST resource.
 */
@RunWith(classOf[JUnitRunner])
class RepositoryPropertiesResourceSpec extends Specification {
  // Examples share server-side property state, so they run one at a time; the first example's set
  // and remove must not interleave with the other examples.
  sequential

  /**
   * These two names are accepted by the resource; any other name is answered with an "Invalid
   * property name" error.
   */
  val propertyCommitEventEnabled = "commit.event.enabled"
  val propertyPullRequestEventEnabled = "pull-request.event.enabled"

  /**
   * Expected body text for every 401 response to a non-admin user.
   */
  val authorisationErrorMessage = "You are not permitted to access this resource"

  "RepositoryPropertiesResource" should {
    "set/remove property should succeed" in {
      // Both value and default are "true", so the same JSON matches after the set and when the
      // property is unset.
      val commitPropertyJson = formatProperty(propertyCommitEventEnabled, "true", defaultValue = "true")
      // Set, get, list and remove run in this order: get and list expect the value just stored,
      // and remove cleans up afterwards.
      setProperty(Status.OK, propertyCommitEventEnabled, "true", _.given.auth.preemptive.basic(getAdminUser, getAdminPassword), commitPropertyJson)
      getProperty(Status.OK, propertyCommitEventEnabled, _.given.auth.preemptive.basic(getAdminUser, getAdminPassword), commitPropertyJson)
      listProperty(Status.OK, _.given.auth.preemptive.basic(getAdminUser, getAdminPassword), commitPropertyJson)
      removeProperty(Status.OK, propertyCommitEventEnabled, _.given.auth.preemptive.basic(getAdminUser, getAdminPassword), "Property %s removed successfully".format(propertyCommitEventEnabled))
    }

    "set invalid property should fail" in {
      // An unknown name is rejected with 400 even with an empty value.
      setProperty(Status.BAD_REQUEST, "random.property", "", _.given.auth.preemptive.basic(getAdminUser, getAdminPassword), "Invalid property name: random.property")
    }

    "set invalid property should fail if user is not admin" in {
      // A regular user gets 401 even for a valid property name.
      setProperty(Status.UNAUTHORIZED, propertyCommitEventEnabled, "", _.given.auth.preemptive.basic(getRegularUser, getRegularUserPassword), authorisationErrorMessage)
    }

    "set invalid boolean type property should fail" in {
      // "100" is not a boolean, so the server reports that it cannot parse the value to
      // java.lang.Boolean.
      setProperty(Status.BAD_REQUEST, propertyCommitEventEnabled, "100", _.given.auth.preemptive.basic(getAdminUser, getAdminPassword), "Value could not be parsed to class java.lang.Boolean for property " + propertyCommitEventEnabled)
    }

    "get property should match default value if property does not exist " in {
      // The pull-request property is never set here, so this checks the default comes back.
      val pullRequestPropertyJson: String = formatProperty(propertyPullRequestEventEnabled, "true", defaultValue = "true")
      getProperty(Status.OK, propertyPullRequestEventEnabled, _.given.auth.preemptive.basic(getAdminUser, getAdminPassword), pullRequestPropertyJson)
    }

    "get invalid property should fail" in {
      getProperty(Status.BAD_REQUEST, "some.property", _.given.auth.preemptive.basic(getAdminUser, getAdminPassword), "Invalid property name: some.property")
    }

    "get invalid property should fail if user is not admin" in {
      getProperty(Status.UNAUTHORIZED, propertyCommitEventEnabled, _.given.auth.preemptive.basic(getRegularUser, getRegularUserPassword), authorisationErrorMessage)
    }

    "list invalid property should fail if user is not admin" in {
      listProperty(Status.UNAUTHORIZED, _.given.auth.preemptive.basic(getRegularUser, getRegularUserPassword), authorisationErrorMessage)
    }

    "remove invalid property should fail" in {
      removeProperty(Status.BAD_REQUEST, "other.property", _.given.auth.preemptive.basic(getAdminUser, getAdminPassword), "Invalid property name: other.property")
    }

    "remove invalid property should fail  if user is not admin" in {
      removeProperty(Status.UNAUTHORIZED, propertyCommitEventEnabled, _.given.auth.preemptive.basic(getRegularUser, getRegularUserPassword), authorisationErrorMessage)
    }

  }

  // ---------------------------------------------------------------------------------------------------------------
  // Helper functions

  private def formatProperty(propertyName: String, propertyValue: String, defaultValue: String): String = {
    // Single quotes avoid escaping and are then swapped for double quotes, e.g.
    // ("a","true","true") gives {"name":"a","value":"true","defaultValue":"true"}; there are no
    // spaces, so the response must be serialised compactly to contain it.
    s"{'name':'$propertyName','value':'$propertyValue','defaultValue':'$defaultValue'}".replaceAll("'", "\"")
  }

  /**
   * For example base + "/rest/dev-summary/latest/projects/" + project + "/repos/" + repo +
   * "/properties".
   */
  private def getBaseServiceUrl = {
    getBaseURL +
      "/rest/dev-summary/latest/projects/" +
      getProject1 +
      "/repos/" +
      getProject1Repository1 +
      "/properties"
  }

  private def removeProperty(status: Status, propertyName: String,
                             handleRequest: (RequestSpecification => RequestSpecification) = identity,
                             expectedContent: String) = {
    val url = getBaseServiceUrl + "/" + propertyName
    val resp =
      // The status expectation is enforced by REST Assured on the response; handleRequest adds
      // auth, and the default identity sends no credentials.
      handleRequest(expect().statusCode(status.getStatusCode).given.when).delete(url)
    // The status is checked again, and the body is matched as a substring, not parsed.
    resp.getStatusCode ==== status.getStatusCode
    resp.asString() must contain(expectedContent)
  }

  private def setProperty(status: Status, propertyName: String, propertyValue: String,
                          handleRequest: (RequestSpecification => RequestSpecification) = identity,
                          expectedContent: String) = {
    val url = getBaseServiceUrl
    // The request body carries only name and value, unlike the response JSON built by
    // formatProperty.
    val jsonBody: String = s"{'name': '$propertyName', 'value':'$propertyValue'}".replaceAll("'", "\"")
    val resp =
      // PUT with a JSON content type to the collection URL.
      handleRequest(expect().statusCode(status.getStatusCode).given.when).contentType(ContentType.JSON).body(jsonBody).put(url)
    resp.getStatusCode ==== status.getStatusCode
    resp.asString() must contain(expectedContent)
  }

  private def getProperty(status: Status, propertyName: String,
                          handleRequest: (RequestSpecification => RequestSpecification) = identity,
                          expectedContent: String) = {
    val url = getBaseServiceUrl + "/" + propertyName
    val resp =
      // GET on one named property.
      handleRequest(expect().statusCode(status.getStatusCode).given.when).get(url)
    resp.getStatusCode ==== status.getStatusCode
    resp.asString() must contain(expectedContent)
  }

  private def listProperty(status: Status,
                           handleRequest: (RequestSpecification => RequestSpecification) = identity,
                           expectedContent: String) = {
    val url = getBaseServiceUrl
    val resp =
      // Same URL as the set helper but with GET, which lists the repository's properties.
      handleRequest(expect().statusCode(status.getStatusCode).given.when).get(url)
    resp.getStatusCode ==== status.getStatusCode
    resp.asString() must contain(expectedContent)
  }

}
