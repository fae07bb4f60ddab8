// Stand-in for Stash's Permission, whose API no registry here serves: only the permissions called.
package com.atlassian.stash.user

object Permission extends Enumeration {
  val REPO_WRITE, REPO_ADMIN = Value
}
