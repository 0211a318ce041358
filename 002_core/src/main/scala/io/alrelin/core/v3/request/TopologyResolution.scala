package io.alrelin.core.v3.request

import io.alrelin.core.service.platform.PlatformSchema
import io.alrelin.core.v3.domain
import io.alrelin.core.v3.domain.DAG
import io.alrelin.core.v3.domain.Namespace
import io.alrelin.core.v3.domain.ResourceId
import io.alrelin.core.v3.schema.DefinitionName

import scala.collection.mutable

opaque type ResourceNode = ResourceId

object ResourceNode {
  def apply(node: ResourceId): ResourceNode = node
  extension (node: ResourceNode) {
    def isPrefix: Boolean = unwrap.id.endsWith("*")

    def isLiteral: Boolean = !unwrap.id.endsWith("*")

    def prefixOrLiteral: String = unwrap.id.stripSuffix("*")

    def ref: DefinitionName = node.ref

    def namespace: Namespace = node.namespace

    def unwrap: ResourceId = node
  }
}

type Topology = ResourceTypeTopology

object Topology {
  def fromDAG(dag: DAG): ResourceTypeTopology = {
    val universe: ResourceTypeTopology = ResourceTypeTopology()
    // Only the keys of the DAG become nodes.
    dag.value.keySet.foreach(node => universe.add(ResourceNode(node)))
    universe
  }
}

trait TopologyResolution {
  def smartOrderingMappings[To: ResourceCodec](universe: ResourceTypeTopology, targets: Set[To]): Seq[(ResourceNode, Set[To])] =
    resolveAll[To](universe, targets)
      .toSeq
      .sortBy(x => -x._2.size)

  def resolveAll[To: ResourceCodec](universe: ResourceTypeTopology, targets: Set[To]): Map[ResourceNode, Set[To]] =
    targets
      .foldLeft(Map.empty[ResourceNode, Set[To]]) { case (acc, to) =>
        val nodes: Set[ResourceNode] = resolve(universe, to.toResourceId)
        nodes
          .foldLeft(acc) { case (acc2, node) =>
            // A target that resolves to several nodes is added to each of them. Targets that
            // resolve to nothing appear nowhere.
            acc2.updatedWith(node) {
              case Some(ts) => Some(ts + to)
              case None => Some(Set(to))
            }
          }
      }

  def resolve(universe: ResourceTypeTopology, target: domain.ResourceId): Set[ResourceNode]
}

object ClassicTopologyResolution extends TopologyResolution {
  override def resolve(universe: ResourceTypeTopology, target: ResourceId): Set[ResourceNode] =
    universe
      .resolveTopology(target, keepOnlyLast = true)
}

object ClusterTopologyResolution extends TopologyResolution {
  private val clusterResourceTypes: Set[DefinitionName] = Set(PlatformSchema.TopicDefinition,
                                                                   PlatformSchema.ConsumerGroupDefinition,
                                                                   PlatformSchema.SubjectDefinition,
                                                                   PlatformSchema.KsqlDBDefinition,
                                                                   PlatformSchema.KafkaConnectDefinition
  )

  override def resolve(universe: ResourceTypeTopology, target: domain.ResourceId): Set[ResourceNode] =
    universe
      .getAll
      .filter(node =>
        node.unwrap match {
          case id if target == id => true
          // Cluster resource types in the root namespace match every target.
          case _ if clusterResourceTypes.contains(node.ref) && node.namespace == Namespace.Root => true
          // Nodes under namespace clusters/<target id> match. For target "c1", a node in
          // clusters/c1/x matches.
          case _ => Namespace.fromList(List("clusters", target.id)).isPrefixOf(node.namespace)
        }
      )
}

/**
 * Knowing all Resource Identifier of one kind, provides way to compute topology
 */
case class ResourceTypeTopology(universes: mutable.Map[DefinitionName, NamespaceTopology] = mutable.Map.empty) {
  def add(resource: ResourceNode): ResourceTypeTopology = {
    universes.get(resource.ref) match {
      // The namespace tree for a ref is created on first add. Later adds mutate it in place.
      case None => universes += (resource.ref -> NamespaceTopology().add(resource))
      case Some(universe) => universe.add(resource)
    }
    this
  }

  def getAll: Set[ResourceNode] =
    universes
      .view
      .values
      .flatMap(_.getAll)
      .toSet

  def resolveTopology(target: ResourceId, keepOnlyLast: Boolean): Set[ResourceNode] =
    // A target whose ref has no registered nodes resolves to an empty set.
    universes
      .get(target.ref)
      .toSet
      .flatMap((universe: NamespaceTopology) =>
        universe
          .resolveTopology(target, keepOnlyLast)
      )
}

/**
 * Knowing all Resource Identifier of one kind, group them by namespace, to then provide way to compute topology
 */
case class NamespaceTopology(resources: ResourceIdTopology = ResourceIdTopology(), sub: mutable.Map[String, NamespaceTopology] = mutable.Map.empty) {

  def add(resource: ResourceNode): NamespaceTopology =
    addNs(resource.namespace, resource)

  private def addNs(ns: Namespace, resource: ResourceNode): NamespaceTopology = {
    ns.headOption match {
      case Some(headSegment) =>
        sub.get(headSegment) match {
          case None => sub += (headSegment -> NamespaceTopology().addNs(ns.tail, resource))
          case Some(universe) => universe.addNs(ns.tail, resource)
        }
        this
      case None =>
        resources.add(resource)
        this
    }
  }

  def getAll: Set[ResourceNode] =
    resources.getAll ++ sub.view.values.flatMap(_.getAll)

  def resolveTopology(target: ResourceId, keepOnlyLast: Boolean): Set[ResourceNode] =
    resolveTopology(target, target.namespace, keepOnlyLast)

  private def resolveTopology(target: ResourceId, ns: Namespace, keepOnlyLast: Boolean): Set[ResourceNode] =
    ns.headOption match {
      case None => resources.resolveTopology(target, keepOnlyLast)
      // Each namespace level adds its own matches, so nodes in ancestor namespaces also match the
      // target. keepOnlyLast applies only inside one level's trie, never across levels.
      case Some(segment) => resources.resolveTopology(target, keepOnlyLast) ++
          sub
            .get(segment)
            .toSet
            .flatMap((nsUniverse: NamespaceTopology) =>
              nsUniverse
                .resolveTopology(target, ns.tail, keepOnlyLast)
            )
    }
}

/**
 * Given a list of Resource Identifiers, provides way to compute topology based on a given one
 */
case class ResourceIdTopology(var value: Set[ResourceNode] = Set.empty, sub: mutable.Map[Char, ResourceIdTopology] = mutable.Map.empty) {
  def add(resource: ResourceNode): ResourceIdTopology =
    // "*" strips to an empty list, so it is stored on the root value and becomes the fallback for
    // every id.
    add(resource.prefixOrLiteral.toList, resource)

  private def add(prefixOrLiteral: List[Char], resource: ResourceNode): ResourceIdTopology =
    prefixOrLiteral.headOption match {
      case Some(headChar) =>
        sub.get(headChar) match {
          case None => sub += (headChar -> ResourceIdTopology().add(prefixOrLiteral.tail, resource))
          case Some(universe) => universe.add(prefixOrLiteral.tail, resource)
        }
        this
      case None =>
        // A literal and a prefix with the same text share this trie node, because the "*" is
        // stripped first, so the node keeps both.
        this.value = value + resource
        this
    }

  def getAll: Set[ResourceNode] =
    value ++ sub.view.values.flatMap(_.getAll)

  /* Example:
   * Let's imagine a Topology made of 2 nodes, defined by 2 prefixes "a" and "abc"
   *
   * If the input is
   *   - "abcdef" => returns "abc*"
   *   - "zzz" => returns empty set
   *   - "ab" => returns "a*"
   *   - "a" => returns "a*"
   *
   * Imagine if one day a new prefix "abcd" is added, the output of "abcdef" will be "abcd*"
   *
   *  Let's imagine an other Topology made of a root node "*" and a prefix "abcd"
   *  - "zzz" => "*"
   *  - "abcdef" => "abcd*"
   *  - "abcxxx" => "*" because we don't know about any "abc*" rule, so we fallback to the ROOT "*" rule
   */
  def resolveTopology(target: ResourceId, keepOnlyLast: Boolean): Set[ResourceNode] =
    resolveTopology(target.id.toList, keepOnlyLast)

  private def resolveTopology(id: List[Char], keepOnlyLast: Boolean): Set[ResourceNode] =
    // When the id is used up, the node stored here matches whether it is a literal or a prefix.
    // With "abc" and "abc*", "abc" matches both, but "abcd" matches only "abc*".
    if (id.isEmpty) value
    else {
      val subResult: Set[ResourceNode] =
        sub
          .get(id.head)
          .toSet
          .flatMap((universe: ResourceIdTopology) => universe.resolveTopology(id.tail, keepOnlyLast))
      if (!keepOnlyLast) // just add the prefix to the list and collect matches in the sub tree
        // Only prefix nodes match partway down the id. A literal "ab" never matches "abc".
        value.filter(_.isPrefix) ++ subResult
      else
      // always prefer result from the sub tree
      if (subResult.nonEmpty) subResult else value.filter(_.isPrefix)
    }
}
