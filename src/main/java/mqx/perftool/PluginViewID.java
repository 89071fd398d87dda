/*
 * Declares the identifiers as constants in a fixed order, with UNDEFINED first and two cmdGroup_
 * constants each heading a run of identifiers. Because an enum's ordinals follow declaration
 * order, inserting or reordering constants shifts the ordinal of every later constant for any code
 * that relies on ordinal() or values().
 */
package mqx.perftool;

/**
 * Identifiers of commands/views which can be executed on the target
 */
public enum PluginViewID {
	/**
	 * Declared first, so its ordinal is 0 and it is the first element of values().
	 */
	UNDEFINED,
	cmdGroup_KernelPlugin,
	gTaskInfoCmdID,
	gSemaphoreInfoCmdID,
	gLWMsgQueueInfoCmdID,
	gMsgQueueInfoCmdID,	
	gWDogInfoCmdID,		
	gMemoryInfoCmdID,	
	gMemoryExtInfoCmdID,	
	gMemoryPoolInfoCmdID,	
	gLWMemoryPoolsCmdID,	
	gLWMemoryBlocksCmdID,
	gKernelInfoCmdID,
	gAboutCmdID,	
	gMsgPoolInfoCmdID,	
	gMutexInfoCmdID,	
	gLWSemInfoCmdID,	
	gEventInfoCmdID,		
	gLWEventInfoCmdID,	
	gTaskQInfoCmdID,		
	gNameInfoCmdID,		
	gLWTimerInfoCmdID,
	gPerfDataCmdID,
	gMQXDataCmdID,
	gHelpCmdID,
	gInitCmdID,	
	gKLogSumCmdID,		
	gLogSumCmdID,		
	gReadyQCmdID,
	gPartSumCmdID,
	gIODevicesCmdID,
	gStackUseCmdID,
	gIntsCmdID,
	gCheckErrCmdID,
	gCloseCmdID,
	gUpdateCmdID,
	gMFSDeviceSumCmdID,
	gMFSDeviceCmdID,
	gCopyID,
	gFSLWebCheck,
	/**
	 * Every constant from here to the end follows this second group constant.
	 */
	cmdGroup_RTCSPlugin,
	gSktSumCmdID,
	gRTCSConfigCmdID,
	gSktCfgCmdID,
	gTcpCfgCmdID,
	gUdpCfgCmdID,
	gIpCfgCmdID,
	gNatCfgCmdID,
	gENETCfgCmdID,
	gRtcsPartSumCmdID,
	gTcpStatsCmdID,
	gUdpStatsCmdID,
	gIPStatsCmdID,
	gICMPStatsCmdID,
	gIGMPStatsID,
	gARPStatsID,
	gIPIFStatsCmdID,
	gNATStatsCmdID,
	gENETStatsCmdID;
} // enum
