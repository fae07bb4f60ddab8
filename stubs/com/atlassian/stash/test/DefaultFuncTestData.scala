// Stand-in for DefaultFuncTestData of Stash's functional-test kit, which no registry here serves.
package com.atlassian.stash.test

object DefaultFuncTestData {
  /** The `baseurl` system property, or else the stand-in Stash, started on first use. */
  lazy val getBaseURL: String = sys.props.getOrElse("baseurl", StashStandIn.start())

  def getAdminUser = "admin"
  def getAdminPassword = "admin"
  def getRegularUser = "user"
  def getRegularUserPassword = "user"
  def getProject1 = "PROJECT_1"
  def getProject1Repository1 = "rep_1"

  def getRepositoryRestURL(restModule: String, version: String, projectKey: String, repositorySlug: String): String =
    s"$getBaseURL/rest/$restModule/$version/projects/$projectKey/repos/$repositorySlug"
}
