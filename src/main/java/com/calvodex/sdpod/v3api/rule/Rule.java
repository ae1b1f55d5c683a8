/*
 * Immutable holder of a rule's root Operation, created only through Builder. build may be called
 * without an expression, which gives a rule whose expression is null.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * A search rule over an entity's records, holding one parsed expression.
 */
public class Rule {

	private final Operation expression;

	private Rule(Operation expression) {
		this.expression = expression;
	}

	public Operation getExpression() {
		return expression;
	}

	public static class Builder {

		private Operation expression;

		public Builder withExpression(Operation expression) {
			this.expression = expression;
			return this;
		}

		public Rule build() {
			return new Rule(expression);
		}
	}
}
