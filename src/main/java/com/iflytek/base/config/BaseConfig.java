package com.iflytek.base.config;

/**
 * Settings shared by the engines; handed to their configs as they are made.
 */
public class BaseConfig {
}
