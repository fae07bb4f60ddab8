/*
 * Builds throwaway git repositories for integration tests by running the git command-line binary
 * inside a temporary folder. runGit creates the folder, hands a Git wrapper to a GitRunner, and
 * deletes the folder afterwards even if the runner throws. commit and deleteBranch return
 * GitRunners, so steps can be built up and passed to runGit; commit initialises the repository on
 * first use and then fills branches with scripted commits.
 */
package it.com.tormevex.stash.internal.jira.util

import java.io.File
import java.util.Date
import com.atlassian.stash.test.GitTestHelper
import org.apache.commons.io.FileUtils
import org.junit.rules.TemporaryFolder
import scala.sys.process.Process
import scala.util.Try

object GitTestUtil {
  def runGit(run: GitRunner) {
    val tmpDir = new TemporaryFolder()
    tmpDir.create()
    try {
      val git = GitTestHelper.getGitPath

      run(new Git {
        def dir = tmpDir.getRoot

        def apply(args: Seq[String], cwd: Option[File], extraEnv: Seq[(String, String)]) {
          // The !! call throws when git exits non-zero, so a failing command aborts the runner;
          // without a cwd it runs in the temporary root.
          Process(git +: args, cwd.getOrElse(dir), extraEnv: _*).!!
        }
      })
    } finally {
      tmpDir.delete()
    }
  }

  type GitRunner = Git => Unit

  trait Git {
    def dir: File

    def apply(args: Seq[String], cwd: Option[File] = None, extraEnv: Seq[(String, String)] = Seq()): Unit

    /**
     * Forwards to the Seq form with no cwd and no extra environment.
     */
    def apply(args: String*) {
      apply(args)
    }
  }

  //initializes the repository first if it does not exist yet
  def commit(branchesAndCommits: (String, Seq[Commit])*): GitRunner = git => {
    if (!new File(git.dir, ".git").exists) {
      git(Seq("init", git.dir.getPath), Some(new File(".")))
      commitFile(Commit("Initial commit"), git)
    }

    branchesAndCommits.foreach {
      case (branch, commits) => {
        //create if not exists
        Try(git(Seq("branch", branch, "master")))

        git(Seq("checkout", branch))
        commits foreach (commitFile(_, git))
      }
    }

    def commitFile(commit: Commit, git: Git) {
      commit.files foreach {
        // Written files take the commit message as content, so files only change when messages
        // differ.
        case FileChange(file, false) => FileUtils.writeStringToFile(new File(git.dir, file), commit.message)
        case FileChange(file, true) => new File(git.dir, file).delete()
      }
      git("add", "-A", ".")
      // Author and committer share one name, email and date.
      git(Seq("commit", "-m", commit.message),
        extraEnv = Seq("GIT_COMMITTER_NAME" -> commit.authorName,
          "GIT_COMMITTER_EMAIL" -> commit.authorEmail,
          "GIT_COMMITTER_DATE" -> commit.authorDateString,
          "GIT_AUTHOR_EMAIL" -> commit.authorEmail,
          "GIT_AUTHOR_NAME" -> commit.authorName,
          "GIT_AUTHOR_DATE" -> commit.authorDateString
        ))
    }
  }

  case class Commit(message: String,
                    files: Seq[FileChange] = Seq(FileChange("initial")),
                    authorName: String = "Linus",
                    authorEmail: String = "name@git.com",
                    authorDate: Date = new Date) {
    def authorDateString = authorDate.toString
  }

  case class FileChange(name: String, deleted: Boolean = false)

  def deleteBranch(branch: String, remote: String = "origin"): GitRunner = git => git("push", remote, ":" + branch)
}
