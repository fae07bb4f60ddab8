// Stand-in for GitTestHelper of Stash's functional-test kit, which no registry here serves.
package com.atlassian.stash.test

object GitTestHelper {
  /** The git on the PATH. */
  def getGitPath: String = "git"
}
