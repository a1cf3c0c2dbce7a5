package com.iflytek.yd.speech.aitalk.impl;

/**
 * Transitions between these states are enforced only by AitalkRecognizer.changeStatus.
 */
enum AitalkStatus {
    /**
     * 默认状态
     */
    Uninit,
    /**
     * 初始化引擎状态
     */
    Initiating,
    /**
     * 空闲状态
     */
    Idle,
    /**
     * 运行状态
     */
    Running,
    /**
     * 更新词典状态
     */
    Building,
}
