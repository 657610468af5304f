package kd.epm.eb.common.taskflow;

public class TaskFlowNodeType {
}
