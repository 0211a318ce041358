/*
 * Models the authorization graph as immutable values. Resources are identified by id, kind and
 * namespace. DAG indexes each target resource by relation name to the set of source resources
 * pointing at it, and each update returns a new DAG instead of changing the old one. LogDAG
 * renders a DAG as a Graphviz digraph inside a link. Realm and Namespace are typed wrappers whose
 * namespace chunks pass through one normalization step, and BackwardRelations keeps a separate
 * index keyed by target, then source.
 */
package io.alrelin.core.v3

import doobie.Meta
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.v3.schema.{CheckedSchema, DefinitionName, RelationName}
import io.alrelin.devtools.api.common.types.extensions
import zio.prelude.Subtype

import java.net.URI
import java.util.UUID
import scala.Option.unless

object domain {
  // A node represents a physical resource in the graph as well as all its relations
  final case class Node(relations: Map[RelationName, List[ResourceId]])

  /** Identifies any resource by its public id, its kind and its namespace.
    * @param id
    *   the readable user public id of the resource
    * @param ref
    *   the resource kind (e.g. User, Team, MyCustomResource)
    * @param namespace
    *   the location of the resource
    */
  final case class ResourceId(id: String, ref: DefinitionName, namespace: Namespace = Namespace.Root) {
    /**
     * Drops the kind; asResourceId on ResourceName restores it, keeping id and namespace.
     */
    def toResourceName: ResourceName = ResourceName(id, namespace)
  }

  final case class ResourceName(id: String, namespace: Namespace = Namespace.Root) {
    def asResourceId(ref: DefinitionName): ResourceId = ResourceId(id, ref, namespace)
  }

  final case class CheckPermission(realm: Realm, target: ResourceId, permissions: Set[String], source: ResourceId)

  /**
   * Edges are stored by target: value(target)(relation) holds every source with an edge source ->
   * target under that relation.
   */
  final case class DAG(value: Map[ResourceId, Map[RelationName, Set[ResourceId]]]) {

    // true when target is reachable from source through a chain of the given relations
    def haveTransitiveRelations(
        relations: Set[RelationName],
        source: ResourceId,
        target: ResourceId
    ): Boolean = {
      // Walks backwards from target; each recursive call makes a source the new target and again
      // accepts any relation in the set. With A -r-> B -r-> C, asking (A, C) finds B under C, then
      // finds A under B, so the result is true.
      relations.exists(r =>
        value
          .get(target)
          .exists { map =>
            map
              .get(r)
              .exists(sources =>
                sources.contains(source) ||
                  sources.exists(s => haveTransitiveRelations(relations, source, s))
              )
          }
      )
    }

    /**
     * Inserts an empty relation map only when the resource is absent; existing relations are kept
     * untouched.
     */
    def addOrphan(orphan: ResourceId): DAG = DAG(value.updatedWith(orphan) {
      case None => Some(Map.empty)
      case s    => s
    })

    /**
     * Creates the target entry and the relation set on demand. Adding an edge that already exists
     * returns an equal DAG, because the sources form a set.
     */
    def addRelation(source: ResourceId, target: ResourceId, relation: RelationName): DAG = {
      val updatedRelations = value.get(target) match {
        case Some(relations) =>
          val updatedSet = relations.get(relation) match {
            case Some(set) => set + source
            case None      => Set(source)
          }
          relations + (relation -> updatedSet)
        case None            => Map(relation -> Set(source))
      }

      DAG(value + (target -> updatedRelations))
    }

    def removeRelation(source: ResourceId, target: ResourceId, relation: RelationName): DAG = {
      value.get(target) match {
        case Some(relations) =>
          relations.get(relation) match {
            // Removing the last source leaves the relation key with an empty set; listRelations
            // then omits it, since it tests membership.
            case Some(set) => DAG(value + (target -> (relations + (relation -> (set - source)))))
            case None      => this
          }
        case None            => this
      }
    }

    def listRelations(source: ResourceId, target: ResourceId): Set[RelationName] = {
      value
        .get(target)
        .map(relations => relations.filter(tuple => tuple._2.contains(source)).keySet)
        .getOrElse(Set.empty)
    }

    def isEmpty: Boolean = value.isEmpty

    /**
     * Counts a resource as present whether it is a key (a target) or appears only as a source in
     * some relation set.
     */
    def resourceExists(resourceId: ResourceId): Boolean = value.exists {
      case (`resourceId`, _)                     => true
      case (_, relations) if relations.values.exists(_.contains(resourceId)) => true
      case _                                     => false
    }

    /**
     * Only the id changes; ref and namespace are kept, and both the key and every source-set
     * occurrence are replaced.
     */
    def renameResource(resourceId: ResourceId, newId: String): DAG = {
      val newResource = resourceId.copy(id = newId)
      DAG(
        value.map { case (resource, relations) =>
          (
            if (resource == resourceId) newResource else resource,
            relations.view.mapValues(sources =>
              if (sources.contains(resourceId)) sources - resourceId + (newResource) else sources
            ).toMap
          )
        }
      )
    }

    /**
     * Drops the resource's own entry and removes it from every source set, but relation keys whose
     * sets become empty stay.
     */
    def deleteResource(resourceId: ResourceId): DAG = {
      DAG(
        value.view.flatMap { case (r, relations) =>
          if (r == resourceId) None
          else Some(r -> relations.view.mapValues(_ - resourceId).toMap)
        }.toMap
      )
    }

    /**
     * Keys plus every source, so resources that only ever appear as sources are included.
     */
    def allResources: Set[ResourceId] = value.keySet ++ value.view.values.flatMap(_.values.flatten).toSet
  }

  // Renders the DAG as a GraphvizOnline link
  final case class LogDAG(dag: DAG) extends AnyVal {

    private def toGraphvizOnlineLink(digraph: String): String = {
      // The digraph text is passed as the URI fragment, so the URI constructor percent-encodes
      // characters a fragment cannot hold.
      new URI("https", "dreampuf.github.io", "/GraphvizOnline", digraph).toString
    }

    override def toString: String = {
      toGraphvizOnlineLink(
        List(
          dotNodes,
          dotRelations
        )
          .mkString("digraph DAG {\n", "\n", "\n}")
      )
    }

    /**
     * Emits one dot edge per (source, relation, target) triple, labelled with the relation name.
     */
    private def dotRelations: String =
      dag.value.toList
        .flatMap { case (target, relations) =>
          relations.toList.flatMap { case (relation, sources) =>
            sources.map { source =>
              s"${showNode(source)} -> ${showNode(target)} [ label=\"$relation\" ];"
            }
          }
        }
        .mkString("\n")

    /**
     * Declares every node, targets and sources alike, so nodes without any edge still appear.
     */
    private def dotNodes: String =
      (dag.value.keySet ++ dag.value.values.flatMap(_.values).flatten)
        .map(declareDotNode)
        .mkString("\n")

    private def showNode(node: ResourceId): String = {
      s""""${node.ref}:${node.namespace}/${node.id}""""
    }

    /**
     * An HTML-like label showing id in bold, then namespace, then the kind in red.
     */
    private def declareDotNode(node: ResourceId): String =
      s"""|
                                                               |${showNode(node)} [ label=<
                                                               |<table border="1" cellborder="0" cellspacing="1">
                                                               |  <tr><td align="left"><b>${node.id}</b></td></tr>
                                                               |  <tr><td align="left">${node.namespace}</td></tr>
                                                               |  <tr><td align="left"><font color="red">${node.ref}</font></td></tr>
                                                               |</table>>];
                                                               |""".stripMargin

  }

  object DAG {
    def empty: DAG = DAG(Map.empty)
  }

  object Realm extends Subtype[UUID] with extensions.Extended[UUID] {
    val empty = wrap(UUID.fromString("00000000-0000-0000-0000-000000000000"))

    /**
     * Name-based UUID of "organization:<id>", so the same organization id always maps to the same
     * realm; the bytes use the platform default charset.
     */
    def fromOrganizationId(id: OrganizationId): Realm = {
      wrap(UUID.nameUUIDFromBytes(s"organization:$id".getBytes))
    }
  }
  type Realm = Realm.Type

  final case class RealmWithSchema(realmId: Realm, schema: CheckedSchema)

  /**
   * The Vector constructor stores chunks as given, while apply(head), fromList, parse and /
   * normalize each chunk.
   */
  final case class Namespace(private[domain] val chunks: Vector[String]) {
    def headOption: Option[String] = chunks.headOption

    /**
     * On Root this throws, because tail of an empty Vector is unsupported.
     */
    def tail: Namespace = Namespace(chunks.tail)

    /**
     * Root is a prefix of every namespace, and every namespace is a prefix of itself.
     */
    def isPrefixOf(other: Namespace): Boolean = other.chunks.startsWith(chunks)

    /**
     * A blank chunk leaves the namespace unchanged; "a/b" is appended as the single chunk "a_b".
     */
    def /(chunk: String): Namespace =
      new Namespace(
        Namespace
          .normalize(chunk)
          .map(chunks.appended)
          .getOrElse(chunks)
      )

    def mkString: String = chunks.mkString("/", "/", "")
    def toList: List[String] = chunks.toList
    override def toString: String = mkString
  }
  object Namespace {
    val Root = Namespace(Vector.empty)

    /**
     * Emptiness is checked after trimming, so "" and blank chunks are dropped and " x/y " gives "x_y".
     */
    def normalize(chunk: String): Option[String] = {
      // trims the chunk and replaces '/' by '_'
      unless(chunk.trim.isEmpty) {
        chunk.trim.replace('/', '_')
      }
    }

    def apply(head: String): Namespace = fromList(List(head))
    def fromList(chunks: List[String]): Namespace = new Namespace(chunks.flatMap(normalize(_)).toVector)
    /**
     * Empty pieces from leading, doubled or trailing slashes are dropped, so "/a//b/" parses to
     * the chunks a and b, which mkString renders as "/a/b".
     */
    def parse(ns: String): Namespace = fromList(ns.trim.split("/").toList)
    /**
     * Stored as the mkString form and read back through parse, so a database round trip keeps
     * normalized chunks.
     */
    implicit val namespaceMeta: Meta[Namespace] = Meta[String].timap(Namespace.parse)(_.mkString)
  }

  final case class BackwardRelations(backward: Map[ResourceId, Map[ResourceId, Set[RelationName]]] = Map.empty)
      extends AnyVal {
    /**
     * Indexed as to -> from -> relations; adding the same triple twice leaves the value unchanged.
     */
    def add(from: domain.ResourceId, to: domain.ResourceId, relation: RelationName): BackwardRelations = BackwardRelations(
      backward.updatedWith(to) {
        case None => Some(Map(from -> Set(relation)))
        case Some(m) =>
          Some(m.updatedWith(from) {
            case None       => Some(Set(relation))
            case Some(rels) => Some(rels + relation)
          })
      }
    )
  }
}
