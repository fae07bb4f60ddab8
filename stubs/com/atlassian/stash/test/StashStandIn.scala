// Stand-in for a Stash server with the plugin under test installed, which can't be had here. It
// plays only the REST resources that the specs and helpers call, with its state in memory: users
// and repository permissions, application links (polling a Jira link's capabilities), the
// repository properties and the Jira reindex. It is not the real server.
package com.atlassian.stash.test

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.{Base64, UUID}
import java.util.concurrent.{Executors, TimeUnit}

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.io.Source
import scala.util.Try

import com.atlassian.stash.user.Permission
import com.jayway.restassured.RestAssured
import com.jayway.restassured.http.ContentType
import com.jayway.restassured.path.json.JsonPath
import com.sun.net.httpserver.{HttpExchange, HttpServer}

/**
 * Starts an HttpServer on a free port whose one context hands every exchange to route, turns a
 * non-fatal exception there into a 500 reply carrying the exception's text, and closes the
 * exchange in all cases. Route checks the Basic credentials against the in-memory users and gives
 * 401 on admin paths to anyone but a system admin, and on property and reindex paths to anyone
 * without system admin or a REPO_ADMIN grant. Adding a Jira link schedules pollCapabilities on a
 * daemon thread, which polls again after the Cache-Control max-age, or after 60 seconds if the
 * fetch fails, until the link is removed. A reindex posts the key and slug to each stored
 * capability URL and ignores failures.
 */
object StashStandIn {
  private case class Reply(status: Int, body: String = "", json: Boolean = false)
  private case class Link(name: String, rpcUrl: String, capabilities: Map[String, String] = Map())

  private val Denied = Reply(401, "You are not permitted to access this resource")
  private val Defaults = Map("commit.event.enabled" -> "true", "pull-request.event.enabled" -> "true")
  private val SystemAdmins = Set("admin")

  private val UsersPath = "/rest/api/1.0/admin/users".r
  private val GrantPath = "/rest/api/1.0/projects/([^/]+)/repos/([^/]+)/permissions/users".r
  private val LinksPath = "/rest/applinks/2.0/applicationlink(?:/([^/]+))?".r
  private val PropertiesPath = "/rest/dev-summary/latest/projects/([^/]+)/repos/([^/]+)/properties(?:/([^/]+))?".r
  private val ReindexPath = "/rest/jira-dev/latest/projects/([^/]+)/repos/([^/]+)/reindex".r
  private val MaxAge = """max-age=(\d+)""".r.unanchored

  // Requests are handled one at a time on the server's thread; only the links are also written by
  // the capability polls.
  private val users = mutable.Map("admin" -> "admin", "user" -> "user")
  private val grants = mutable.Set[(String, String, String, Permission.Value)]()
  private val properties = mutable.Map[(String, String, String), String]()
  private val links = TrieMap[String, Link]()

  private val scheduler = Executors.newSingleThreadScheduledExecutor { r: Runnable =>
    val thread = new Thread(r, "stash-stand-in-poll")
    thread.setDaemon(true)
    thread
  }

  /** Starts the server on a free localhost port and gives its base URL. */
  def start(): String = {
    val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    val base = s"http://localhost:${server.getAddress.getPort}"
    server.createContext("/", { exchange: HttpExchange =>
      try {
        val reply = Try(route(base, exchange)).recover { case e => Reply(500, e.toString) }.get
        val bytes = reply.body.getBytes(UTF_8)
        exchange.getResponseHeaders.set("Content-Type", if (reply.json) "application/json" else "text/plain")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty) -1 else bytes.length)
        if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
      } finally {
        exchange.close()
      }
    })
    server.start()
    base
  }

  private def route(base: String, exchange: HttpExchange): Reply = {
    val user = authenticatedUser(exchange)
    val systemAdmin = user.exists(SystemAdmins)
    def repoAdmin(key: String, slug: String) = systemAdmin || user.exists(name => grants((name, key, slug, Permission.REPO_ADMIN)))
    lazy val param = query(exchange)
    def body = JsonPath.from(Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString)

    (exchange.getRequestMethod, exchange.getRequestURI.getPath) match {
      case (_, UsersPath() | GrantPath(_, _) | LinksPath(_)) if !systemAdmin => Denied
      case (_, PropertiesPath(key, slug, _)) if !repoAdmin(key, slug) => Denied
      case (_, ReindexPath(key, slug)) if !repoAdmin(key, slug) => Denied

      case ("POST", UsersPath()) =>
        users(param("name")) = param("password")
        Reply(204)
      case ("DELETE", UsersPath()) =>
        val name = param("name")
        users -= name
        grants.retain(_._1 != name)
        Reply(204)
      case ("PUT", GrantPath(key, slug)) =>
        grants += ((param("name"), key, slug, Permission.withName(param("permission"))))
        Reply(204)

      case ("PUT", LinksPath(null)) =>
        val link = body
        val name = link.getString("name")
        val created = if (links.values.exists(_.name == name)) "" else {
          val id = UUID.randomUUID.toString
          links(id) = Link(name, link.getString("rpcUrl"))
          if (link.getString("typeId") == "jira") later(0)(pollCapabilities(id))
          s"""{"href":"$base/rest/applinks/2.0/applicationlink/$id"}"""
        }
        Reply(200, s"""{"resources-created":[$created]}""", json = true)
      case ("DELETE", LinksPath(id)) if id != null =>
        if (links.remove(id).isDefined) Reply(204) else Reply(404, s"No application link $id")

      case ("GET", PropertiesPath(key, slug, null)) =>
        Reply(200, Defaults.keys.map(property(key, slug, _)).mkString("[", ",", "]"), json = true)
      case ("PUT", PropertiesPath(key, slug, null)) =>
        val update = body
        val (name, value) = (update.getString("name"), update.getString("value"))
        knownProperty(name) {
          if (value != "true" && value != "false") Reply(400, s"Value could not be parsed to class java.lang.Boolean for property $name")
          else {
            properties((key, slug, name)) = value
            Reply(200, property(key, slug, name), json = true)
          }
        }
      case ("GET", PropertiesPath(key, slug, name)) =>
        knownProperty(name)(Reply(200, property(key, slug, name), json = true))
      case ("DELETE", PropertiesPath(key, slug, name)) if name != null =>
        knownProperty(name) {
          properties -= ((key, slug, name))
          Reply(200, s"Property $name removed successfully")
        }

      case ("POST", ReindexPath(key, slug)) =>
        val payload = s"""{"projectKey":"$key","repositorySlug":"$slug"}"""
        for (link <- links.values; url <- link.capabilities.values) {
          Try(RestAssured.given().contentType(ContentType.JSON).body(payload).post(url))
        }
        Reply(204)

      case (method, path) => Reply(404, s"No resource for $method $path")
    }
  }

  private def authenticatedUser(exchange: HttpExchange): Option[String] =
    Option(exchange.getRequestHeaders.getFirst("Authorization")).filter(_.startsWith("Basic "))
      .map(header => new String(Base64.getDecoder.decode(header.drop(6).trim), UTF_8).split(":", 2))
      .collect { case Array(name, password) if users.get(name).contains(password) => name }

  private def query(exchange: HttpExchange): Map[String, String] =
    Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2))
      .collect { case Array(name, value) => name -> URLDecoder.decode(value, "UTF-8") }.toMap

  private def knownProperty(name: String)(reply: => Reply): Reply =
    if (Defaults.contains(name)) reply else Reply(400, s"Invalid property name: $name")

  private def property(key: String, slug: String, name: String): String = {
    val default = Defaults(name)
    val value = properties.getOrElse((key, slug, name), default)
    s"""{"name":"$name","value":"$value","defaultValue":"$default"}"""
  }

  private def later(seconds: Long)(task: => Unit): Unit =
    scheduler.schedule(new Runnable { def run(): Unit = task }, seconds, TimeUnit.SECONDS)

  /** Fetches a Jira link's capabilities, and again once their max-age has run out, while the link lasts. */
  private def pollCapabilities(id: String): Unit = links.get(id).foreach { link =>
    val maxAge = Try {
      val response = RestAssured.get(link.rpcUrl + "/rest/capabilities")
      val capabilities = JsonPath.from(response.asString).getMap[String, String]("capabilities").asScala.toMap
      links.replace(id, link.copy(capabilities = capabilities))
      val MaxAge(seconds) = response.header("Cache-Control")
      seconds.toLong
    }.getOrElse(60L)
    later(maxAge)(pollCapabilities(id))
  }
}
