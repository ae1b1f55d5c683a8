package com.calvodex.sdpod.v3api.entity;

/**
 * An entity whose records are templates of another entity's records (its parent is "template").
 */
public class TemplateEntity extends Entity {
}
