// Part of the persistence stand-in: stands for a generated key of a row not yet added (package internal).
package com.adventnet.persistence;

final class Placeholder {

	final Row owner;
	final String column;

	Placeholder(Row owner, String column) {
		this.owner = owner;
		this.column = column;
	}

	public String toString() {
		return "<generated " + owner.getTableName() + "." + column + ">";
	}
}
