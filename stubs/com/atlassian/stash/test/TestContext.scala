// Stand-in for TestContext of Stash's functional-test kit, which no registry here serves: sets up
// users and permissions through the server's REST API, and removes the users again on cleanup.
package com.atlassian.stash.test

import scala.collection.mutable.ListBuffer

import com.atlassian.stash.test.DefaultFuncTestData._
import com.atlassian.stash.user.Permission
import com.jayway.restassured.RestAssured.given
import com.jayway.restassured.specification.RequestSpecification

class TestContext {
  private val usersUrl = getBaseURL + "/rest/api/1.0/admin/users"
  private val users = ListBuffer[String]()

  private def asAdmin: RequestSpecification = given().auth().preemptive().basic(getAdminUser, getAdminPassword)

  /** Creates the user, with its name as password. */
  def user(name: String): TestContext = {
    asAdmin.queryParam("name", name).queryParam("password", name).post(usersUrl).then().statusCode(204)
    users += name
    this
  }

  def repositoryPermission(projectKey: String, repositorySlug: String, user: String, permission: Permission.Value): TestContext = {
    asAdmin.queryParam("name", user).queryParam("permission", permission.toString)
      .put(s"$getBaseURL/rest/api/1.0/projects/$projectKey/repos/$repositorySlug/permissions/users").then().statusCode(204)
    this
  }

  def cleanup(): Unit = {
    users.foreach(name => asAdmin.queryParam("name", name).delete(usersUrl))
    users.clear()
  }
}
