/*
 * Decides, from budget task-flow graphs and report process status, which reports stay locked and
 * whether an approval bill may be unaudited, and also loads, saves and starts those graphs. Graphs
 * are read from eb_bgmtaskflow by getTaskFlowGraph, which adds a synthetic start node, end node
 * and linking lines; saveTaskFlowGraph writes graphs back without those synthetic parts.
 * getLockedOrgIds and canUnaudit share one path: report ids lead to node instances, then flow
 * instances, then enabled graphs. Each then inspects the lines into or out of the current node,
 * with their transfer-relation details of input and output orgs, and reads eb_reportprocess status
 * at the neighbouring nodes. startTaskFlow and executeTaskFlowNodeUpdate map subtasks to org and
 * report-process pairs and send a NodeUpdateEvent. The class keeps no state except its logger.
 */
package kd.epm.eb.business.taskflow;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.business.bizflow.pojo.event.NodeUpdateEvent;
import kd.epm.eb.business.bizflow.util.BizFlowEventUtil;
import kd.epm.eb.business.bizflow.util.BizFlowInstanceUtil;
import kd.epm.eb.business.bizflow.util.NodeInstanceUtil;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.taskflow.TaskFlowInstDto;
import kd.epm.eb.common.taskflow.TaskFlowNodeType;
import kd.epm.eb.common.taskflow.TaskTransRelation;
import kd.epm.eb.common.taskflow.TaskTransRelationDetail;
import kd.epm.eb.common.taskflow.graph.TaskFlowGraph;
import kd.epm.eb.common.taskflow.graph.TaskFlowLine;
import kd.epm.eb.common.taskflow.graph.TaskFlowNode;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * @Description 流程相关Helper
 */
public class TaskFlowServiceHelper {
	
	private static final Log log = LogFactory.getLog(TaskFlowServiceHelper.class);

	/**
	 * 获取需锁定的组织和报表
	 * @param processIds
	 * @return
	 */
	public static Map<Long, Set<Long>> getLockedOrgIds(Set<Long> processIds) {
		// Returns a map from org id to the report ids that must stay locked. Reports already
		// UNDERWAY or COMPLETED are dropped here and so never appear as locked, whatever their
		// flow position.
		QFilter reportFilter = new QFilter("id", "in", processIds);
		DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,status", reportFilter.toArray());
		Set<Long> reportIds = new HashSet<>(16);
		for (DynamicObject report : reportList) {
			String reportStatus = report.getString("status");
			if (BgTaskStateEnum.UNDERWAY.getNumber().equals(reportStatus) ||
					BgTaskStateEnum.COMPLETED.getNumber().equals(reportStatus)) {
				continue;
			}
			reportIds.add(report.getLong("id"));
		}
		log.info("TaskFlowServiceHelper#getLockedOrgIds start, reportIds={}", reportIds);
		// Each early exit returns an empty map, so a caller cannot tell "nothing to lock" apart
		// from "lookup found nothing".
		if (reportIds.isEmpty()) {
			log.error("TaskFlowServiceHelper#getLockedOrgIds reportIds is empty");
			return Maps.newHashMap();
		}
		List<NodeInstance> nodeInstanceList = NodeInstanceUtil.getInsByTarObjs(reportIds, null);
		if (CollectionUtils.isEmpty(nodeInstanceList)) {
			log.error("TaskFlowServiceHelper#getLockedOrgIds nodeInstanceList is empty");
			return Maps.newHashMap();
		}
		Set<Long> flowInstanceIds = nodeInstanceList.stream().map(NodeInstance::getFlowInstanceId).collect(Collectors.toSet());
		Map<Long, Long> instFlowMap = BizFlowInstanceUtil.getFowIdByInsId(flowInstanceIds);

		if (CollectionUtils.isEmpty(instFlowMap)) {
			log.error("TaskFlowServiceHelper#getLockedOrgIds instFlowMap is empty");
			return Maps.newHashMap();
		}
		// Passing true keeps only graphs with status "1". Node instances of disabled or deleted
		// flows then find no graph and drop out of the check, so their reports are never locked.
		Map<Long, TaskFlowGraph> taskFlowGraphMap = TaskFlowServiceHelper.getTaskFlowGraphs(instFlowMap.values(), true);
		if (CollectionUtils.isEmpty(taskFlowGraphMap)) {
			log.error("TaskFlowServiceHelper#getLockedOrgIds taskFlowGraphMap is empty");
			return Maps.newHashMap();
		}
		// Holds one org per report. If a report has node instances under several orgs, the org of
		// the last instance seen wins and is the org used as the submitting org below.
		Map<Long, Long> reportOrgMap = new HashMap<>(16);
		Map<Long, List<TaskFlowInstDto>> reportFlowInstMap = new HashMap<>(16);
		for (NodeInstance nodeInstance : nodeInstanceList) {
			Long flowInstanceId = nodeInstance.getFlowInstanceId();
			Long flowGraphId = instFlowMap.get(flowInstanceId);
			String nodeKey = nodeInstance.getNodeKey();
			Long reportId = nodeInstance.getRefObj();
			Long orgId = nodeInstance.getTaskDimMember();
			TaskFlowGraph taskFlowGraph = taskFlowGraphMap.get(flowGraphId);
			if (taskFlowGraph == null) {
				//已删除或禁用流程
				continue;
			}
			reportOrgMap.put(reportId, orgId);
			// A report can sit in several flow instances or nodes, so it collects one DTO per node
			// instance. Passing through any one of them releases the report.
			List<TaskFlowInstDto> flowInstDtoList = reportFlowInstMap.computeIfAbsent(reportId, v -> new ArrayList<>(16));
			TaskFlowInstDto taskFlowInstDto = new TaskFlowInstDto();
			taskFlowInstDto.setFlowInstanceId(flowInstanceId);
			taskFlowInstDto.setFlowGraphId(flowGraphId);
			taskFlowInstDto.setNodeKey(nodeKey);
			flowInstDtoList.add(taskFlowInstDto);
		}
		// Only keys of reportFlowInstMap are ever added here, so this set is always a subset of
		// reportOrgMap's keys. The size comparison near the end relies on that.
		Set<Long> passedReportIds = new HashSet<>(16);
		nextReport:
		for (Map.Entry<Long, List<TaskFlowInstDto>> entry : reportFlowInstMap.entrySet()) {
			Long reportId = entry.getKey();
			Long submitOrgId = reportOrgMap.get(reportId);
			List<TaskFlowInstDto> taskFlowInstList = entry.getValue();
			for (TaskFlowInstDto taskFlowInst : taskFlowInstList) {
				Long flowInstanceId = taskFlowInst.getFlowInstanceId();
				Long flowGraphId = taskFlowInst.getFlowGraphId();
				String nodeKey = taskFlowInst.getNodeKey();
				TaskFlowGraph taskFlowGraph = taskFlowGraphMap.get(flowGraphId);
				if (taskFlowGraph == null) {
					continue;
				}
				TaskFlowNode currentNode = taskFlowGraph.getNode(nodeKey);
				if (currentNode == null) {
					continue;
				}
				// Lines whose target is the current node. An instance whose node has no incoming
				// line is skipped, so it cannot release the report.
				List<TaskFlowLine> taskFlowLineList = taskFlowGraph.getNodePreRelLine(currentNode.getNumber());
				if (CollectionUtils.isEmpty(taskFlowLineList)) {
					continue;
				}
				// A predecessor that is the synthetic start node means the report is at the first
				// step, and it is never locked.
				boolean isStartNode = isStartNodeForPreNode(taskFlowLineList, taskFlowGraph);
				if (isStartNode) {
					log.info("TaskFlowServiceHelper#getLockedOrgIds flowInstanceId={}, reportId={}, isStartNode=true", flowInstanceId, reportId);
					passedReportIds.add(reportId);
					break;
				}
				Set<String> allPreNodes = taskFlowLineList.stream().map(TaskFlowLine::getSourceNodeNum).collect(Collectors.toSet());
				// When every predecessor node reports complete, the report passes whatever
				// relations the lines carry.
				boolean isAllFinished = NodeInstanceUtil.checkNodeAllComplete(flowInstanceId, allPreNodes);
				if (isAllFinished) {
					log.info("TaskFlowServiceHelper#getLockedOrgIds flowInstanceId={}, reportId={}, isAllFinished=true", flowInstanceId, reportId);
					passedReportIds.add(reportId);
					break;
				}
				// Lines without relation details gate only on completion of their source node.
				// Lines with details gate on specific input orgs.
				List<TaskFlowLine> noRelationLineList = new ArrayList<>(16);
				List<TaskFlowLine> hasRelationLineList = new ArrayList<>(16);
				for (TaskFlowLine taskFlowLine : taskFlowLineList) {
					TaskTransRelation relation = taskFlowLine.getTransRelation();
					List<TaskTransRelationDetail> relationList = null;
					if (relation != null) {
						relationList = relation.getDetailList();
					}
					if (CollectionUtils.isEmpty(relationList)) {
						noRelationLineList.add(taskFlowLine);
						continue;
					}
					hasRelationLineList.add(taskFlowLine);
				}

				// With a single incoming line, the report passes only when a detail lists its org
				// as output and that detail's input orgs have passed audit at the source node. For
				// example, with line A to B, detail input {10, 11}, output {20} and submitting org
				// 20, it passes if every report of orgs 10 and 11 at A is COMPLETED or neither org
				// has an instance at A. Otherwise the next instance is tried.
				boolean isJoinNode = taskFlowLineList.size() > 1;
				if (!isJoinNode) {
					if (!hasRelationLineList.isEmpty()) {
						TaskFlowLine taskFlowLine = taskFlowLineList.get(0);
						TaskTransRelation relation = taskFlowLine.getTransRelation();
						List<TaskTransRelationDetail> detailList = relation.getDetailList();
						for (TaskTransRelationDetail detail : detailList) {
							Set<Long> outputOrgIds = detail.getOutputOrgIds();
							if (!outputOrgIds.contains(submitOrgId)) {
								continue;
							}
							Set<Long> inputOrgIds = detail.getInputOrgIds();
							boolean isAuditPass = TaskFlowServiceHelper.isAuditPassForOrgIds(flowInstanceId, taskFlowLine.getSourceNodeNum(), inputOrgIds);
							if (isAuditPass) {
								log.info("TaskFlowServiceHelper#getLockedOrgIds flowInstanceId={}, reportId={}, isJoinNode=false, isAuditPass=true", flowInstanceId, reportId);
								passedReportIds.add(reportId);
								continue nextReport;
							}
						}
					}
					continue;
				}

				// This branch runs only for a join node where at least one incoming line carries
				// relation details. If every line lacks details, only the completion check above
				// could have released the report.
				if (noRelationLineList.size() != taskFlowLineList.size()) {
					// Collects the relation lines that have at least one detail naming the
					// submitting org as output. The break keeps each line from being added twice.
					List<TaskFlowLine> matchLineList = new ArrayList<>(16);
					for (TaskFlowLine taskFlowLine : hasRelationLineList) {
						TaskTransRelation relation = taskFlowLine.getTransRelation();
						List<TaskTransRelationDetail> detailList = relation.getDetailList();
						for (TaskTransRelationDetail detail : detailList) {
							Set<Long> outputOrgIds = detail.getOutputOrgIds();
							if (outputOrgIds.contains(submitOrgId)) {
								matchLineList.add(taskFlowLine);
								break;
							}
						}
					}

					//当报表提交后未找到匹配的流程
					if (matchLineList.isEmpty()) {
						// No relation line concerns this org, so the report is released only by
						// completion of all predecessor nodes.
						Set<String> preNodes = taskFlowLineList.stream().map(TaskFlowLine::getSourceNodeNum).collect(Collectors.toSet());
						boolean isFinished = NodeInstanceUtil.checkNodeAllComplete(flowInstanceId, preNodes);
						if (isFinished) {
							log.info("TaskFlowServiceHelper#getLockedOrgIds flowInstanceId={}, reportId={}, matchLineList is empty, isAllFinished=true", flowInstanceId, reportId);
							passedReportIds.add(reportId);
							break;
						}
						continue;
					}

					// Lines without details must have all their source nodes complete. When there
					// are none, this condition holds trivially.
					boolean noRelationLinePass = false;
					//没有数据交换的前置流程线：判断其前置节点是否全部完成
					if (noRelationLineList.isEmpty()) {
						noRelationLinePass = true;
					} else {
						Set<String> preNodesForNoRelation = noRelationLineList.stream().map(TaskFlowLine::getSourceNodeNum).collect(Collectors.toSet());
						boolean isFinished = NodeInstanceUtil.checkNodeAllComplete(flowInstanceId, preNodesForNoRelation);
						if (isFinished) {
							noRelationLinePass = true;
						}
					}
					log.info("TaskFlowServiceHelper#getLockedOrgIds flowInstanceId={}, reportId={}, noRelationLinePass={}", flowInstanceId, reportId, noRelationLinePass);
					if (noRelationLinePass) {
						// Counts the matched lines on which some detail, with the submitting org
						// as output, has its input orgs passed at the line's source node. The
						// break counts each line at most once. With two matched lines of which
						// only one has passed, 1 is not 2 and the report stays locked.
						int matchOutputLines = 0;
						for (TaskFlowLine taskFlowLine : matchLineList) {
							TaskTransRelation relation = taskFlowLine.getTransRelation();
							List<TaskTransRelationDetail> detailList = relation.getDetailList();
							for (TaskTransRelationDetail detail : detailList) {
								Set<Long> outputOrgIds = detail.getOutputOrgIds();
								if (outputOrgIds.contains(submitOrgId)) {
									Set<Long> inputOrgIds = detail.getInputOrgIds();
									boolean isAuditPass = TaskFlowServiceHelper.isAuditPassForOrgIds(flowInstanceId, taskFlowLine.getSourceNodeNum(), inputOrgIds);
									if (isAuditPass) {
										matchOutputLines++;
										break;
									}
								}
							}
						}
						log.info("TaskFlowServiceHelper#getLockedOrgIds flowInstanceId={}, reportId={}, matchLineList size={}, matchOutputLines={}", flowInstanceId, reportId, matchLineList.size(), matchOutputLines);
						boolean hasRelationLinePass = matchOutputLines == matchLineList.size();
						if (hasRelationLinePass) {
							log.info("TaskFlowServiceHelper#getLockedOrgIds flowInstanceId={}, reportId={}, hasRelationLinePass=true, noRelationLinePass=true", flowInstanceId, reportId);
							passedReportIds.add(reportId);
							break;
						}
					}
				}
			}
		}
		// Reports with no node instance in an enabled graph never entered reportOrgMap, so they
		// are absent from the result rather than locked.
		Map<Long, Set<Long>> lockedOrgReportMap = new HashMap<>(16);

		Set<Long> reportIdsForMatchFlow = reportOrgMap.keySet();
		log.info("TaskFlowServiceHelper#getLockedOrgIds flowInstanceIds={}, match flow reportIds={}, passedReportIds={}", flowInstanceIds, reportIdsForMatchFlow, passedReportIds);
		// Unequal sizes mean some reports did not pass. Those are grouped under their submitting
		// org.
		if (passedReportIds.size() != reportIdsForMatchFlow.size()) {
			Set<Long> lockedReportIds = reportIdsForMatchFlow.stream().filter(id -> !passedReportIds.contains(id)).collect(Collectors.toSet());
			for (Long lockReportId : lockedReportIds) {
				Long lockOrgId = reportOrgMap.get(lockReportId);
				lockedOrgReportMap.computeIfAbsent(lockOrgId, v -> new HashSet<>(16)).add(lockReportId);
			}
		}
		return lockedOrgReportMap;
	}

	/**
	 * 判断是否允许取消审核
	 * @param approveBillId
	 * @return
	 */
	public static boolean canUnaudit(Long approveBillId) {
		log.info("TaskFlowServiceHelper#canUnaudit approveBillId={}, start", approveBillId);
		// Looks up the report processes behind the approval bill. Each early return below allows
		// the unaudit when nothing can be checked.
		Map<Long, List<Long>> billReportMap = ApproveUtils.getInstance().getReportProcessIdsByBillIds(Collections.singleton(approveBillId));
		if (CollectionUtils.isEmpty(billReportMap)) {
			log.info("TaskFlowServiceHelper#canUnaudit approveBillId={}, billReportMap is empty", approveBillId);
			return true;
		}
		Set<Long> reportIds = new HashSet<>(16);
		billReportMap.values().stream().forEach( ids -> {
			reportIds.addAll(ids);
		});
		List<NodeInstance> nodeInstanceList = NodeInstanceUtil.getInsByTarObjs(reportIds, null);
		if (CollectionUtils.isEmpty(nodeInstanceList)) {
			log.error("TaskFlowServiceHelper#canUnaudit approveBillId={}, nodeInstanceList is empty", approveBillId);
			return true;
		}
		Set<Long> flowInstanceIds = nodeInstanceList.stream().map(NodeInstance::getFlowInstanceId).collect(Collectors.toSet());
		Map<Long, Long> instFlowMap = BizFlowInstanceUtil.getFowIdByInsId(flowInstanceIds);
		if (CollectionUtils.isEmpty(instFlowMap)) {
			log.error("TaskFlowServiceHelper#canUnaudit approveBillId={}, instFlowMap is empty", approveBillId);
			return true;
		}
		Map<Long, TaskFlowGraph> taskFlowGraphMap = TaskFlowServiceHelper.getTaskFlowGraphs(instFlowMap.values(), true);
		if (CollectionUtils.isEmpty(taskFlowGraphMap)) {
			log.error("TaskFlowServiceHelper#canUnaudit approveBillId={}, taskFlowGraphMap is empty", approveBillId);
			return true;
		}
		// Groups submitting orgs per flow instance and node, keyed as "flowInstanceId!nodeKey".
		// The split below takes the part after the first "!" as the node key, so node keys must
		// not contain "!".
		Map<String, Set<Long>> nodeOrgMap = new HashMap<>(16);
		for (NodeInstance nodeInstance : nodeInstanceList) {
			Long flowInstanceId = nodeInstance.getFlowInstanceId();
			String nodeKey = nodeInstance.getNodeKey();
			Long orgId = nodeInstance.getTaskDimMember();
			Set<Long> orgIds = nodeOrgMap.computeIfAbsent(flowInstanceId + "!" + nodeKey, v -> new HashSet<>(16));
			orgIds.add(orgId);
		}

		for (Map.Entry<String, Set<Long>> entry : nodeOrgMap.entrySet()) {
			String[] keyArr = entry.getKey().split("!");
			Long flowInstanceId = IDUtils.toLong(keyArr[0]);
			Long flowGraphId = instFlowMap.get(flowInstanceId);
			TaskFlowGraph taskFlowGraph = taskFlowGraphMap.get(flowGraphId);
			if (taskFlowGraph == null) {
				continue;
			}
			String nodeKey = keyArr[1];
			TaskFlowNode currentNode = taskFlowGraph.getNode(nodeKey);
			if (currentNode == null) {
				continue;
			}

			// Unaudit is blocked by work already done downstream, so the lines leaving the current
			// node are checked. Lines into the synthetic end node are ignored.
			List<TaskFlowLine> taskFlowLineList = taskFlowGraph.getNextLineByNode(currentNode.getNumber());
			if (CollectionUtils.isEmpty(taskFlowLineList)) {
				continue;
			}

			Set<Long> submitOrgIds = entry.getValue();
			for (TaskFlowLine taskFlowLine : taskFlowLineList) {
				TaskFlowNode nextFlowNode = taskFlowGraph.getNode(taskFlowLine.getTargetNodeNum());
				if (nextFlowNode.isEndNode()) {
					continue;
				}
				TaskTransRelation relation = taskFlowLine.getTransRelation();
				List<TaskTransRelationDetail> relationList = null;
				if (relation != null) {
					relationList = relation.getDetailList();
				}
				// A line without relation details blocks the unaudit if any report of any org at
				// the target node is UNDERWAY or COMPLETED.
				if (CollectionUtils.isEmpty(relationList)) {
					List<NodeInstance> nextNodeInstanceList = NodeInstanceUtil.getNodeInstanceByNode(flowInstanceId, Collections.singleton(taskFlowLine.getTargetNodeNum()));
					Set<Long> orgIds = nextNodeInstanceList.stream().map(NodeInstance::getTaskDimMember).collect(Collectors.toSet());
					boolean isProcessed = TaskFlowServiceHelper.isProcessedForOrgIds(flowInstanceId, taskFlowLine.getTargetNodeNum(), orgIds);
					if (isProcessed) {
						log.error("TaskFlowServiceHelper#canUnaudit approveBillId={}, flowInstanceId={}, nodeKey={}, isProcessed is true, relation is null", approveBillId, flowInstanceId, nodeKey);
						return false;
					}
					continue;
				}
				// For each detail whose input orgs overlap the submitting orgs, the detail's
				// output orgs at the target node are checked. For example, with submitting org
				// {10}, detail input {10, 11} and output {20}, an UNDERWAY report of org 20 at the
				// target returns false.
				boolean isMatch = false;
				for (TaskTransRelationDetail detail : relationList) {
					Set<Long> inputOrgIds = detail.getInputOrgIds();
					Set<Long> intersection = inputOrgIds.stream().filter(item -> submitOrgIds.contains(item)).collect(Collectors.toSet());
					if (CollectionUtils.isNotEmpty(intersection)) {
						isMatch = true;
						Set<Long> outputOrgIds = detail.getOutputOrgIds();
						boolean isProcessed = TaskFlowServiceHelper.isProcessedForOrgIds(flowInstanceId, taskFlowLine.getTargetNodeNum(), outputOrgIds);
						if (isProcessed) {
							log.error("TaskFlowServiceHelper#canUnaudit approveBillId={}, flowInstanceId={}, nodeKey={}, isProcessed is true, isMatch=true", approveBillId, flowInstanceId, nodeKey);
							return false;
						}
					}
				}
				// When no detail touches the submitting orgs, the check falls back to every org at
				// the target node, as for a line without relations.
				if (!isMatch) {
					List<NodeInstance> nextNodeInstanceList = NodeInstanceUtil.getNodeInstanceByNode(flowInstanceId, Collections.singleton(taskFlowLine.getTargetNodeNum()));
					Set<Long> orgIds = nextNodeInstanceList.stream().map(NodeInstance::getTaskDimMember).collect(Collectors.toSet());
					boolean isProcessed = TaskFlowServiceHelper.isProcessedForOrgIds(flowInstanceId, taskFlowLine.getTargetNodeNum(), orgIds);
					if (isProcessed) {
						log.error("TaskFlowServiceHelper#canUnaudit approveBillId={}, flowInstanceId={}, nodeKey={}, isProcessed is true, isMatch=false", approveBillId, flowInstanceId, nodeKey);
						return false;
					}
				}
			}
		}
		// Reaching here means no downstream report connected to the bill's nodes has been
		// processed.
		log.info("TaskFlowServiceHelper#canUnaudit approveBillId={}, end", approveBillId);
		return true;
	}

	/**
	 * True as soon as one incoming line starts at the synthetic start node, which getTaskFlowGraph
	 * gives node type START.
	 */
	private static boolean isStartNodeForPreNode(List<TaskFlowLine> taskFlowLineList, TaskFlowGraph taskFlowGraph) {
		for (TaskFlowLine taskFlowLine : taskFlowLineList) {
			TaskFlowNode preFlowNode = taskFlowGraph.getNode(taskFlowLine.getSourceNodeNum());
			if (preFlowNode.isStartNode()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 通过匹配数据交换关系获取 流转的输出组织
	 * @param flowInstId
	 * @param nodeKey
	 * @param relationDetailList
	 * @param submitOrgIds
	 * @return
	 */
	public static Set<Long> getOutputOrgIds(Long flowInstId, String nodeKey, List<TaskTransRelationDetail> relationDetailList, Set<Long> submitOrgIds) {
		// Returns the union of output orgs from details whose input orgs overlap submitOrgIds and
		// whose whole input org set has passed audit at nodeKey. For example, with submitting orgs
		// {10}, detail input {10, 11} and output {20, 21}, the result is {20, 21} only once both
		// 10 and 11 pass; otherwise it is empty.
		if (CollectionUtils.isEmpty(submitOrgIds)) {
			log.error("TaskFlowServiceHelper#getOutputOrgIds submitOrgIds is empty");
			return Sets.newHashSet();
		}
		if (CollectionUtils.isEmpty(relationDetailList)) {
			log.error("TaskFlowServiceHelper#getOutputOrgIds detailList is empty");
			return Sets.newHashSet();
		}
		Set<Long> matchOutputOrgIds = new HashSet<>(16);


		for (TaskTransRelationDetail detail : relationDetailList) {
			Set<Long> inputOrgIds = detail.getInputOrgIds();

			Set<Long> intersection = submitOrgIds.stream().filter( item -> inputOrgIds.contains(item)).collect(Collectors.toSet());
			if (CollectionUtils.isNotEmpty(intersection)) {
				boolean isAuditPass = isAuditPassForOrgIds(flowInstId, nodeKey, inputOrgIds);
				if (isAuditPass) {
					Set<Long> outputOrgIds = detail.getOutputOrgIds();
					matchOutputOrgIds.addAll(outputOrgIds);
				}
			}
		}
		return matchOutputOrgIds;
	}

	/**
	 * True when any report of the given orgs at the node is UNDERWAY or COMPLETED. No node
	 * instances means nothing downstream has started, so the result is false.
	 */
	private static boolean isProcessedForOrgIds(Long flowInstanceId, String nodeKey, Set<Long> orgIds) {
		List<NodeInstance> nodeInstances = NodeInstanceUtil.getNodeInstanceByOrg(flowInstanceId, orgIds, Collections.singletonList(nodeKey));
		if (CollectionUtils.isEmpty(nodeInstances)) {
			return false;
		}
		Set<Long> reportIds = nodeInstances.stream().map(NodeInstance::getRefObj).collect(Collectors.toSet());
		QFilter qFilter = new QFilter("id", "in", reportIds);
		DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,status", qFilter.toArray());
		for (DynamicObject report : reportList) {
			String reportStatus = report.getString("status");
			if (BgTaskStateEnum.UNDERWAY.getNumber().equals(reportStatus) ||
					BgTaskStateEnum.COMPLETED.getNumber().equals(reportStatus)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断在节点是否上报审核通过
	 * @param orgIds
	 * @return
	 */
	public static boolean isAuditPassForOrgIds(Long flowInstanceId, String nodeKey, Set<Long> orgIds) {
		// Empty orgIds give false. No node instance for these orgs at the node gives true, because
		// there is nothing to wait for. Otherwise every report returned by the status query must
		// be COMPLETED.
		if (CollectionUtils.isEmpty(orgIds)) {
			return false;
		}
		List<NodeInstance> nodeInstances = NodeInstanceUtil.getNodeInstanceByOrg(flowInstanceId, orgIds, Collections.singletonList(nodeKey));
		if (CollectionUtils.isEmpty(nodeInstances)) {
			return true;
		}
		Set<Long> reportIds = nodeInstances.stream().map(NodeInstance::getRefObj).collect(Collectors.toSet());
		QFilter qFilter = new QFilter("id", "in", reportIds);
		DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,status", qFilter.toArray());
		for (DynamicObject report : reportList) {
			String reportStatus = report.getString("status");
			if (!BgTaskStateEnum.COMPLETED.getNumber().equals(reportStatus)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Same lookup as isAuditPassForOrgIds, but returns the COMPLETED report ids instead of a yes
	 * or no. Empty input or no instances give an empty set.
	 */
	public static Set<Long> getAuditPassedReportIds(Long flowInstanceId, String nodeKey, Set<Long> orgIds) {
		if (CollectionUtils.isEmpty(orgIds)) {
			return Sets.newHashSet();
		}
		List<NodeInstance> nodeInstances = NodeInstanceUtil.getNodeInstanceByOrg(flowInstanceId, orgIds, Collections.singletonList(nodeKey));
		if (CollectionUtils.isEmpty(nodeInstances)) {
			return Sets.newHashSet();
		}
		Set<Long> auditPassedReportIds = new HashSet<>(16);
		Set<Long> reportIds = nodeInstances.stream().map(NodeInstance::getRefObj).collect(Collectors.toSet());
		QFilter qFilter = new QFilter("id", "in", reportIds);
		DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,status", qFilter.toArray());
		for (DynamicObject report : reportList) {
			Long reportId = report.getLong("id");
			String reportStatus = report.getString("status");
			if (BgTaskStateEnum.COMPLETED.getNumber().equals(reportStatus)) {
				auditPassedReportIds.add(reportId);
			}
		}
		return auditPassedReportIds;
	}

	/**
	 * 加载任务流程
	 *
	 * @param taskFlowId
	 * @return
	 */
	public static TaskFlowGraph getTaskFlowGraph(Long taskFlowId) {
		// Loads one graph by id with no status filter, so disabled flows are returned too. Gives
		// null when no record matches.
		DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_bgmtaskflow",
				new QFilter("id", "=", taskFlowId).toArray());
		if (object != null) {
			return getTaskFlowGraph(object);
		}
		return null;
	}


	/**
	 * Convenience overload that loads graphs whatever their status.
	 */
	public static Map<Long, TaskFlowGraph> getTaskFlowGraphs(Collection<Long> taskFlowIds) {
		return getTaskFlowGraphs(taskFlowIds, false);
	}
	/**
	 * 加载任务流程集合
	 *
	 * @param taskFlowIds
	 * @return
	 */
	public static Map<Long, TaskFlowGraph> getTaskFlowGraphs(Collection<Long> taskFlowIds, boolean isQueryEnable) {
		// With isQueryEnable the query keeps only records whose status is "1", the value
		// saveTaskFlowGraph writes for enabled graphs. Records come through the cache-backed
		// loader, and the result is keyed by graph id.
		QFilter qFilter = new QFilter("id", "in", taskFlowIds);
		if (isQueryEnable) {
			qFilter.and("status", "=", "1");
		}
		Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache("eb_bgmtaskflow",
				qFilter.toArray());
		if (!objects.isEmpty()) {
			Map<Long, TaskFlowGraph> taskFlowGraphMap = new HashMap<>(16);
			for (DynamicObject object : objects.values()) {
				TaskFlowGraph taskFlowGraph = getTaskFlowGraph(object);
				if (taskFlowGraph == null) {
					continue;
				}
				taskFlowGraphMap.put(taskFlowGraph.getId(), taskFlowGraph);
			}
			return taskFlowGraphMap;
		}
		return new HashMap<>(0);
	}


	/**
	 * 根据动态对象返回流程
	 *
	 * @param object
	 * @return
	 */
	public static TaskFlowGraph getTaskFlowGraph(DynamicObject object) {
		// Builds the in-memory graph from a loaded eb_bgmtaskflow record. Reference fields are
		// read through their ".id" sub-properties.
		TaskFlowGraph taskFlowGraph = new TaskFlowGraph(object.getLong("id"));
		taskFlowGraph.setNumber(object.getString("number"));
		taskFlowGraph.setName(object.getString("name"));
		taskFlowGraph.setModelId(object.getLong("model.id"));
		taskFlowGraph.setOrgViewId(object.getLong("orgview.id"));
		taskFlowGraph.setYearId(object.getLong("year.id"));
		taskFlowGraph.setDataTypeId(object.getLong("datatype.id"));
		taskFlowGraph.setVersionId(object.getLong("version.id"));
		taskFlowGraph.setStatus(object.getBoolean("status"));

		DynamicObjectCollection nodeEntry = object.getDynamicObjectCollection("nodeentry");
		if (CollectionUtils.isNotEmpty(nodeEntry)) {
			for (DynamicObject ob : nodeEntry) {
				// Every stored node becomes an APPROVE node here; the nodetype saved with it is
				// not read back.
				TaskFlowNode node = new TaskFlowNode(IDUtils.toLong(ob.getPkValue()));
				node.setNumber(ob.getString("nodenumber"));
				node.setName(ob.getString("nodename"));
				node.setSubTaskIds(ob.getDynamicObjectCollection("subtasks").stream()
						.map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList()));
				node.setNodeType(TaskFlowNodeType.APPROVE);
				node.setOrderSeq(ob.getInt("orderseq"));
				taskFlowGraph.addNode(node);
			}
		}

		DynamicObjectCollection lineEntry = object.getDynamicObjectCollection("lineentry");
		if (CollectionUtils.isNotEmpty(lineEntry)) {
			// Transfer relations are fetched in one batch for the lines that reference one. A line
			// whose relation id is not in the returned map gets a null relation.
			List<Long> transRelationIds = lineEntry.stream().filter(e -> e.get("transrelation") != null).map(x -> x.getLong("transrelation.id")).collect(Collectors.toList());
			Map<Long, TaskTransRelation> taskTransRelationMap = TaskTransRelationServiceHelper.getTaskTransRelationMap(transRelationIds);
			for (DynamicObject ob : lineEntry) {
				TaskFlowLine nodeLine = new TaskFlowLine(IDUtils.toLong(ob.getPkValue()));
				nodeLine.setNumber(ob.getString("linenumber"));
				nodeLine.setName(ob.getString("linename"));
				nodeLine.setSourceNodeNum(ob.getString("sourcenodenum"));
				nodeLine.setTargetNodeNum(ob.getString("targetnodenum"));
				nodeLine.setTransRelation(taskTransRelationMap.get(ob.getLong("transrelation.id")));
				taskFlowGraph.addLine(nodeLine);
			}
		}

		// The synthetic start and end nodes both use id 0, with numbers "start" and "end". Their
		// order values 0 and 101 sit outside the real nodes' range.
		TaskFlowNode startNode = new TaskFlowNode(0L, "start", ResManager.loadKDString("开始", "TaskFlowServiceHelper_1", "epm-eb-business"));
		startNode.setNodeType(TaskFlowNodeType.START);
		startNode.setOrderSeq(0);
		TaskFlowNode endNode = new TaskFlowNode(0L, "end", ResManager.loadKDString("结束", "TaskFlowServiceHelper_2", "epm-eb-business"));
		endNode.setNodeType(TaskFlowNodeType.END);
		endNode.setOrderSeq(101);
		Collection<TaskFlowNode> nodes = taskFlowGraph.getNodeMap().values();
		Set<Integer> collect = nodes.stream().map(TaskFlowNode::getOrderSeq).collect(Collectors.toSet());
		// Only the smallest and largest real order values are used. The defaults 1 and 100 only
		// apply when the graph has no nodes, in which case the loop does nothing.
		int minOrderSeq = collect.stream().min(Integer::compareTo).orElseGet(() -> 1);
		int maxOrderSeq = collect.stream().max(Integer::compareTo).orElseGet(() -> 100);
		for (TaskFlowNode node : nodes) {
			String nodeNum = node.getNumber();
			//开始
			if (node.getOrderSeq() == minOrderSeq && CollectionUtils.isEmpty(taskFlowGraph.getNodePreRelLine(nodeNum))) {
				TaskFlowLine line = new TaskFlowLine(0L);
				// The "start-" and "end-" number prefixes are what saveTaskFlowGraph uses to leave
				// these synthetic lines out when saving.
				line.setNumber(String.format("start-%s", node.getNumber()));
				line.setSourceNodeNum(startNode.getNumber());
				line.setTargetNodeNum(node.getNumber());
				taskFlowGraph.addLine(line);
			}
			//结束
			List<TaskFlowLine> nextLineByNode = taskFlowGraph.getNextLineByNode(nodeNum);
			if (node.getOrderSeq() == maxOrderSeq && CollectionUtils.isEmpty(nextLineByNode)) {
				TaskFlowLine line = new TaskFlowLine(0L);
				line.setNumber(String.format("end-%s", node.getNumber()));
				line.setSourceNodeNum(node.getNumber());
				line.setTargetNodeNum(endNode.getNumber());
				taskFlowGraph.addLine(line);
			}
		}
		// The start and end nodes are added after the loop so the order range and line checks
		// above see only real nodes.
		taskFlowGraph.addNode(startNode);
		taskFlowGraph.addNode(endNode);
		return taskFlowGraph;
	}

	/**
	 * 保存任务流程
	 *
	 * @param taskFlowGraphs
	 * @return
	 */
	public static int saveTaskFlowGraph(Collection<TaskFlowGraph> taskFlowGraphs) {
		// A new eb_bgmtaskflow object is created for each graph rather than loading an existing
		// record. The return value is the number of graphs saved.
		List<DynamicObject> objects = new ArrayList<>(10);
		// New relation ids must be assigned before the loop below, which writes each relation's id
		// onto its line.
		List<TaskTransRelation> relationList = copyTaskFlowTransRelation(taskFlowGraphs);
		for (TaskFlowGraph taskFlowGraph : taskFlowGraphs) {
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_bgmtaskflow");
			objects.add(object);
			object.set("number", taskFlowGraph.getNumber());
			object.set("name", taskFlowGraph.getName());
			object.set("model", taskFlowGraph.getModelId());
			object.set("orgview", taskFlowGraph.getOrgViewId());
			object.set("datatype", taskFlowGraph.getDataTypeId());
			object.set("version", taskFlowGraph.getVersionId());
			object.set("year", taskFlowGraph.getYearId());
			// Status is stored as "1" or "0", the form the enabled filter in getTaskFlowGraphs and
			// getEnableFlowIds compares against.
			object.set("status", taskFlowGraph.isStatus() ? "1" : "0");
			//保存流程图节点
			DynamicObjectCollection nodeEntry = object.getDynamicObjectCollection("nodeentry");
			nodeEntry.clear();
			Map<String, TaskFlowNode> nodeMap = taskFlowGraph.getNodeMap();
			Collection<TaskFlowNode> taskFlowNodes = nodeMap.values();
			for (TaskFlowNode node : taskFlowNodes) {
				// Synthetic start and end nodes are rebuilt on every load, so they are not stored.
				if (node.isStartNode() || node.isEndNode()) {
					continue;
				}
				DynamicObject newNode = nodeEntry.addNew();
				newNode.set("nodenumber", node.getNumber());
				newNode.set("nodename", node.getName());
				newNode.set("orderseq", node.getOrderSeq());
				newNode.set("nodetype", node.getNodeType().getValue());
				List<Long> subTaskIds = node.getSubTaskIds();
				if (CollectionUtils.isNotEmpty(subTaskIds)) {
					DynamicObjectCollection subTaskObjects = newNode.getDynamicObjectCollection("subtasks");
					subTaskObjects.clear();
					for (Long subTaskId : subTaskIds) {
						DynamicObject subTask = subTaskObjects.addNew();
						subTask.set("fbasedataid", subTaskId);
					}
				}
			}

			//保存流程图流程线
			DynamicObjectCollection lineEntry = object.getDynamicObjectCollection("lineentry");
			lineEntry.clear();
			Map<String, TaskFlowLine> lineMap = taskFlowGraph.getLineMap();
			Collection<TaskFlowLine> taskFlowLines = lineMap.values();
			for (TaskFlowLine taskFlowLine : taskFlowLines) {
				String number = taskFlowLine.getNumber();
				// Lines are recognised as synthetic only by number prefix. A real line whose
				// number starts with "start-" or "end-" would also be left out.
				if (number.startsWith("start-") || number.startsWith("end-")) {
					continue;
				}
				DynamicObject newLine = lineEntry.addNew();
				newLine.set("linenumber", number);
				newLine.set("linename", taskFlowLine.getName());
				newLine.set("sourcenodenum", taskFlowLine.getSourceNodeNum());
				newLine.set("targetnodenum", taskFlowLine.getTargetNodeNum());
				TaskTransRelation transRelation = taskFlowLine.getTransRelation();
				if (transRelation != null) {
					newLine.set("transrelation", transRelation.getId());
				}
			}

		}

		// Relations and flows are saved in one new transaction. On any exception it is marked for
		// rollback and the error is rethrown as KDBizException carrying the stack trace.
		try (TXHandle tx = TX.requiresNew("saveTaskFlowGraph")) {
			try {
				TaskTransRelationServiceHelper.saveTransRelations(relationList);
				SaveServiceHelper.save(objects.toArray(new DynamicObject[]{}));
			} catch (Exception ex) {
				tx.markRollback();
				log.error("saveTaskFlowGraph-error:", ex);
				throw new KDBizException(CommonServiceHelper.getStackTraceStr(ex));
			}
		}
		return objects.size();
	}

	/**
	 * Gathers the transfer relation of every line of every graph and gives each one a freshly
	 * generated global id. A relation object shared by two lines is listed twice, so it keeps the
	 * later id.
	 */
	private static List<TaskTransRelation> copyTaskFlowTransRelation(Collection<TaskFlowGraph> taskFlowGraphs) {
		List<TaskTransRelation> relations = new ArrayList<>(10);
		for (TaskFlowGraph taskFlowGraph : taskFlowGraphs) {
			Map<String, TaskFlowLine> lineMap = taskFlowGraph.getLineMap();
			for (TaskFlowLine value : lineMap.values()) {
				TaskTransRelation transRelation = value.getTransRelation();
				if (transRelation == null) {
					continue;
				}
				relations.add(transRelation);
			}
		}

		if (relations.size() > 0) {
			long[] ids = GlobalIdUtil.genGlobalLongIds(relations.size());
			int i = 0;
			for (TaskTransRelation relation : relations) {
				relation.setId(ids[i++]);
			}
		}
		return relations;
	}

	/**
	 * 获取已存在的任务流程编码
	 *
	 * @return
	 * @param modelId
	 */
	public static Set<String> getExistTaskFlowNumbers(Long modelId) {
		// Returns the numbers of all flows in the model, for example to avoid duplicate numbers.
		// It is empty when the model has none.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmtaskflow", "number",
				new QFilter("model", "in", modelId).toArray());
		if (CollectionUtils.isNotEmpty(query)) {
			return query.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
		}
		return new HashSet<>(0);
	}

	/**
	 * 获取任务和组织模板处理关系
	 *
	 * @param subTaskIds
	 * @param modelId
	 * @param yearId
	 * @param dataTypeId
	 * @param versionId
	 * @return
	 */
	public static Map<Long, Map<Long, Set<Long>>> getTaskToOrgProcessMap(Collection<Long> subTaskIds, Long modelId, Long yearId, Long dataTypeId, Long versionId) {
		// Builds task id, then org id, then report process ids. Only eb_taskprocess rows whose org
		// and template pair has a report process for the given model, period, data type and
		// version are kept. For example, task 5, org 10 and template 7 with process 99 gives {5:
		// {10: {99}}}.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_taskprocess", "task,org,template",
				new QFilter("task", "in", subTaskIds).toArray());
		if (CollectionUtils.isEmpty(query)) {
			return new HashMap<>(0);
		}
		Map<String, Long> orgTemplateToProcessIdMap = TaskFlowServiceHelper.getOrgTemplateToProcessIdMap(modelId, yearId, dataTypeId, versionId);
		Map<Long, Map<Long, Set<Long>>> taskToOrgProcessMap = new HashMap<>();
		for (DynamicObject object : query) {
			// The key uses the same "org-template" string form as getOrgTemplateToProcessIdMap, so
			// the two lookups meet.
			String orgTemplate = object.getString("org") + "-" + object.getString("template");
			if (!orgTemplateToProcessIdMap.containsKey(orgTemplate)) {
				continue;
			}
			Map<Long, Set<Long>> orgToProcessMap = taskToOrgProcessMap.computeIfAbsent(object.getLong("task"), e -> new HashMap<>(16));
			Set<Long> processIds = orgToProcessMap.computeIfAbsent(object.getLong("org"), e -> new HashSet<>(16));
			processIds.add(orgTemplateToProcessIdMap.get(orgTemplate));
		}
		return taskToOrgProcessMap;
	}


	/**
	 * 报表汇总组织+模板的关系
	 *
	 * @param modelId
	 * @param yearId
	 * @param dataTypeId
	 * @param versionId
	 * @return
	 */
	public static Map<String, Long> getOrgTemplateToProcessIdMap(Long modelId, Long yearId, Long dataTypeId, Long versionId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("period", "=", yearId);
		qFilter.and("datatype", "=", dataTypeId);
		qFilter.and("version", "=", versionId);
		// The year id is matched against the period field.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,entity,template",
				qFilter.toArray());
		if (CollectionUtils.isNotEmpty(query)) {
			// Collectors.toMap throws IllegalStateException if two report processes share the same
			// entity and template.
			return query.stream().collect(Collectors.toMap(e -> e.getString("entity") + "-" + e.getString("template"), e -> e.getLong("id")));
		}
		return new HashMap<>(0);
	}

	/**
	 * 获取新增的流程节点实例
	 *
	 * @param taskToOrgProcessMap
	 * @param nodeList
	 * @return
	 */
	public static Map<String, List<NodeInstance>> getNodeInstancesMap(Map<Long, Map<Long, Set<Long>>> taskToOrgProcessMap, List<TaskFlowNode> nodeList) {
		// Creates one NodeInstance per task, org and process under each node number. Nodes without
		// subtasks are left out. Nodes whose tasks have no mapping get an empty list. Flow
		// instance ids are not set here.
		Map<String, List<NodeInstance>> nodeInstancesMap = new HashMap<>(nodeList.size());
		for (TaskFlowNode node : nodeList) {
			String nodeNum = node.getNumber();
			List<Long> taskIds = node.getSubTaskIds();
			if (CollectionUtils.isEmpty(taskIds)) {
				continue;
			}
			List<NodeInstance> nodeInstances = new ArrayList<>(10);
			for (Long taskId : taskIds) {
				Map<Long, Set<Long>> orgToProcessMap = taskToOrgProcessMap.get(taskId);
				if (CollectionUtils.isEmpty(orgToProcessMap)) {
					continue;
				}
				for (Map.Entry<Long, Set<Long>> orgToProcessEntry : orgToProcessMap.entrySet()) {
					Long orgId = orgToProcessEntry.getKey();
					Set<Long> processIds = orgToProcessEntry.getValue();
					for (Long processId : processIds) {
						NodeInstance nodeInstance = new NodeInstance();
						nodeInstance.setNodeKey(nodeNum);
						nodeInstance.setTaskDimMember(orgId);
						nodeInstance.setRefObj(processId);
						nodeInstances.add(nodeInstance);
					}
				}
			}
			nodeInstancesMap.put(nodeNum, nodeInstances);
		}
		return nodeInstancesMap;
	}


	/**
	 * 获取任务流程图节点---可多个
	 *
	 * @param subTaskIds
	 * @return
	 */
	private static Map<TaskFlowGraph, List<TaskFlowNode>> getSubTaskRelTaskFlowNode(Collection<Long> subTaskIds) {
		// Finds the flows and node numbers whose node subtasks include any of the given ids. Each
		// row gives one graph and node pair, and graphs are loaded without a status filter.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmtaskflow", "id,nodeentry.nodenumber",
				new QFilter("nodeentry.subtasks.fbasedataid", "in", subTaskIds).toArray());
		if (CollectionUtils.isNotEmpty(query)) {
			Map<TaskFlowGraph, List<TaskFlowNode>> subTaskRelTaskFlowNodeMap = new HashMap<>(16);
			Map<Long, TaskFlowGraph> taskFlowGraphMap = TaskFlowServiceHelper.getTaskFlowGraphs(query.stream()
					.map(e -> e.getLong("id")).collect(Collectors.toSet()));
			for (DynamicObject object : query) {
				long taskFlowId = object.getLong("id");
				String nodeNum = object.getString("nodeentry.nodenumber");
				TaskFlowGraph taskFlowGraph = taskFlowGraphMap.get(taskFlowId);
				if (taskFlowGraph == null) {
					continue;
				}
				// Nodes are grouped under the graph object loaded here, one entry per graph.
				List<TaskFlowNode> taskFlowNodes = subTaskRelTaskFlowNodeMap.computeIfAbsent(taskFlowGraph, e -> new ArrayList<>(10));
				taskFlowNodes.add(taskFlowGraph.getNode(nodeNum));
			}
			return subTaskRelTaskFlowNodeMap;
		}
		return new HashMap<>(0);
	}

	/**
	 * Sends one node update event per flow that contains an affected subtask, covering only the
	 * affected nodes. Unlike startTaskFlow, it uses the dimension ids passed in rather than the
	 * graph's own, and does not set checkInstance.
	 */
	public static void executeTaskFlowNodeUpdate(Collection<Long> subTaskIds, Long modelId, Long yearId, Long versionId, Long dataTypeId) {
		if (subTaskIds.isEmpty()) {
			return;
		}

		Map<TaskFlowGraph, List<TaskFlowNode>> subTaskRelTaskFlowNode =
				TaskFlowServiceHelper.getSubTaskRelTaskFlowNode(subTaskIds);
		if (subTaskRelTaskFlowNode.isEmpty()) {
			return;
		}
		Map<Long, Map<Long, Set<Long>>> taskToOrgProcessMap =
				TaskFlowServiceHelper.getTaskToOrgProcessMap(subTaskIds, modelId, yearId, dataTypeId, versionId);
		for (Map.Entry<TaskFlowGraph, List<TaskFlowNode>> entry : subTaskRelTaskFlowNode.entrySet()) {
			TaskFlowGraph taskFlow = entry.getKey();
			List<TaskFlowNode> nodeList = entry.getValue();
			Map<String, List<NodeInstance>> nodeInstancesMap =
					TaskFlowServiceHelper.getNodeInstancesMap(taskToOrgProcessMap, nodeList);
			NodeUpdateEvent nodeUpdateEvent = new NodeUpdateEvent();
			nodeUpdateEvent.setFlowId(taskFlow.getId());
			nodeUpdateEvent.setUpNodeInstances(nodeInstancesMap);
            // Each event goes through the shared sender, which logs it and hands it to
            // BizFlowEventUtil.
            TaskFlowServiceHelper.executeTaskFlowNodeUpdate(nodeUpdateEvent);
		}
	}

	/**
	 * Builds node instances for every real node of the graph using the graph's own model, year,
	 * data type and version. The event is sent with checkInstance set. A null graph does nothing.
	 */
	public static void startTaskFlow(TaskFlowGraph taskFlow) {
		if (taskFlow == null) {
			return;
		}
		Set<Long> subTaskIds = new HashSet<>(16);
		List<TaskFlowNode> taskFlowNodes = new ArrayList<>(taskFlow.getNodeMap().values());
		taskFlowNodes.removeIf(e -> e.isStartNode() || e.isEndNode());
		taskFlowNodes.forEach(e -> {
			if (e.getSubTaskIds() != null) {
				subTaskIds.addAll(e.getSubTaskIds());
			}
		});

		Map<Long, Map<Long, Set<Long>>> taskToOrgProcessMap = TaskFlowServiceHelper.getTaskToOrgProcessMap(subTaskIds, taskFlow.getModelId(), taskFlow.getYearId(), taskFlow.getDataTypeId(), taskFlow.getVersionId());

		Map<String, List<NodeInstance>> nodeInstancesMap =
				TaskFlowServiceHelper.getNodeInstancesMap(taskToOrgProcessMap, taskFlowNodes);
		NodeUpdateEvent nodeUpdateEvent = new NodeUpdateEvent();
		nodeUpdateEvent.setFlowId(taskFlow.getId());
		nodeUpdateEvent.setCheckInstance(true);
		nodeUpdateEvent.setUpNodeInstances(nodeInstancesMap);

		TaskFlowServiceHelper.executeTaskFlowNodeUpdate(nodeUpdateEvent);
	}

	public static void executeTaskFlowNodeUpdate(NodeUpdateEvent nodeUpdateEvent) {
		// The whole event is serialised to JSON for the log before it is sent.
		log.info("nodeUpdateEvent:" + SerializationUtils.toJsonString(nodeUpdateEvent));
		BizFlowEventUtil.sendMessage(nodeUpdateEvent);
	}
	
	/**
	 * 是否启用了任务流程
	 * @param formView
	 * @return
	 */
	public static boolean isTaskFlow(IFormView formView) {
		// True only when the form was opened with a non-empty "isTaskFlow" custom parameter. Any
		// non-empty value counts, including "false".
		boolean result=false;
		if (formView!=null) {
			String isTaskFlow = (String) formView.getFormShowParameter().getCustomParam("isTaskFlow");
			if (StringUtils.isNotEmpty(isTaskFlow) ) {
				result=true;
			}
		}
        return result;
	}
	/**
	 * 获取已启用的流程id
	 * @return
	 */
	public static Set<Long> getEnableFlowIds(Collection<Long> flowIds){
		// Returns the subset of the given flow ids whose status is "1". A null or empty input
		// gives an empty set without querying.
		Set<Long> result=new HashSet<>(16);
		if (CollectionUtils.isNotEmpty(flowIds)) {
			QFBuilder qb =new QFBuilder();
			qb.add("id", "in", flowIds);
			qb.add("status", "=", "1");
			QueryServiceHelper.query("eb_bgmtaskflow", "id", qb.toArrays()).forEach(obj->{
						result.add(obj.getLong("id"));
					});
		}
        return result;
	}
}
