/*
 * Runs the GitTestUtil helpers against real git and reads the results back with git commands. The
 * first example commits to two branches, then compares each branch's log and file list with what
 * was asked for. The second example pushes to a bare origin inside the work directory and checks
 * that deleteBranch removes the branch there.
 */
package it.com.tormevex.stash.internal.jira.util

import java.io.File
import java.util.Date

import scala.sys.process.Process

import it.com.tormevex.stash.internal.jira.util.GitTestUtil._
import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner

@RunWith(classOf[JUnitRunner])
class GitTestUtilSpec extends Specification {
  /**
   * Runs git in dir with the given arguments and returns its trimmed standard output; !! throws if
   * git exits with a non-zero status.
   */
  private def output(dir: File, args: String*) = Process("git" +: args, dir).!!.trim

  "GitTestUtil" should {
    "commit the branches, commits, authors, dates and files asked for" in {
      // 1300000000000 ms is 1300000000 s, which is the %at value the matches below expect.
      val date = new Date(1300000000000L)
      var history, files = Map[String, String]()
      runGit { git =>
        commit(
          "master" -> Seq(Commit("add a", Seq(FileChange("a")), authorName = "Ann", authorEmail = "ann@example.com", authorDate = date)),
          "feature" -> Seq(Commit("add b", Seq(FileChange("b")), authorDate = date),
            Commit("drop a", Seq(FileChange("a", deleted = true)), authorDate = date))
        )(git)
        for (branch <- Seq("master", "feature")) {
          history += branch -> output(git.dir, "log", "--format=%s|%an|%ae|%at", branch)
          files += branch -> output(git.dir, "ls-tree", "--name-only", branch)
        }
      }
      // Every branch ends in an initial commit by Linus whose date is not fixed, so only this
      // prefix, up to the date, is matched.
      val initial = "Initial commit|Linus|name@git.com|"
      history("master").linesIterator.toList must beLike {
        case List("add a|Ann|ann@example.com|1300000000", first) => first must startWith(initial)
      }
      history("feature").linesIterator.toList must beLike {
        case List("drop a|Linus|name@git.com|1300000000", "add b|Linus|name@git.com|1300000000",
        "add a|Ann|ann@example.com|1300000000", first) => first must startWith(initial)
      }
      // ls-tree lists names in sorted order; feature lacks a because its last commit deleted it.
      files ==== Map("master" -> "a\ninitial", "feature" -> "b\ninitial")
    }

    "delete a branch from the remote" in {
      var before, after = ""
      runGit { git =>
        commit("feature" -> Seq(Commit("feature work")))(git)
        val origin = new File(git.dir, "origin.git")
        git("init", "--bare", origin.getPath)
        git("remote", "add", "origin", origin.getPath)
        git("push", "origin", "master", "feature")
        before = output(origin, "branch", "--list")
        deleteBranch("feature")(git)
        after = output(origin, "branch", "--list")
      }
      (before must contain("feature")) and (after ==== "* master")
    }
  }
}
