/*
 * Registers a Jira application link to a given URL through the applinks REST API, acting as the
 * admin user, then runs a block and deletes the link afterwards. http starts an HTTP server for a
 * servlet and links to it under the name "Me", so the block runs while both the server and the
 * link exist.
 */
package it.com.tormevex.stash.internal.jira.util

import com.atlassian.stash.test.DefaultFuncTestData
import com.jayway.restassured.RestAssured._
import com.jayway.restassured.http.ContentType
import it.com.tormevex.stash.internal.jira.util.HttpServer.Servlet
import scala.collection.JavaConverters._

object FakeApplink {
  def http[A](servlet: Servlet)(f: => A): A = {
    HttpServer(servlet) { url =>
      createApplink("Me", url)(f)
    }
  }

  def createApplink[A](name: String, url: String)(body: => A): A = {
    val responseBody = given().auth().preemptive().basic(DefaultFuncTestData.getAdminUser, DefaultFuncTestData.getAdminPassword)
      .header("Accept", ContentType.JSON.getAcceptHeader)
      .contentType(ContentType.JSON)
      .body(s""" {"name": "$name", "rpcUrl": "$url", "displayUrl": "$url", "typeId": "jira"} """)
      .put(DefaultFuncTestData.getBaseURL + "/rest/applinks/2.0/applicationlink").
      body()
    val resourcesCreated = responseBody.jsonPath().getList[AnyRef]("resources-created").asScala
    // An empty "resources-created" list aborts with the pretty-printed response before the body
    // runs, so no delete is attempted.
    if (resourcesCreated.isEmpty) {
      sys.error(s"No created resources found in response: ${responseBody.prettyPrint()}")
    }
    // The first created resource's href is the URL that the finally block deletes.
    val href = resourcesCreated(0).asInstanceOf[java.util.Map[String, String]].get("href")
    try {
      body
    } finally {
      // remove the application link again once the body has run
      given().auth().preemptive().basic(DefaultFuncTestData.getAdminUser, DefaultFuncTestData.getAdminPassword).delete(href)
    }
  }
}
