package top.lava.sdk.server
