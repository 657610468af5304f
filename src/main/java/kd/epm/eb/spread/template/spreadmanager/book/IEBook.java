/*
 * Access to a workbook's sheets by position or as a list.
 */
package kd.epm.eb.spread.template.spreadmanager.book;

import java.util.List;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * A workbook of sheets.
 */
public interface IEBook {

    ISheet getSheet(int index);

    List<ISheet> getSheets();
}
