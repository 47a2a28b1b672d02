/*
 * Pairs an area of any type with an error message that stays null until setErrorMessage is called.
 */
package com.telvarix.aftershock;

public class AreasListItem<T> {
	
	private String errorMessage;
	private T area;

	public AreasListItem(T area) {
		this.area = area;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public T getArea() {
		return this.area;
	}

}
