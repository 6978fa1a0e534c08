/*
 * Adds on-demand creation of a Word comments part to an XWPFDocument. createCommentsDocument gets
 * a relation index from getRelationIndex and creates the part through createRelationship. It then
 * attaches a new empty comments element and caches the result.
 */
package org.apache.poi.xwpf.usermodel;

import org.apache.poi.POIXMLRelation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CommentsDocument;

/**
 * 描述：主要是处理批注
 */
public class DqXWPFDocument extends XWPFDocument
{
	/**
	 * 评论文档
	 */
 	private XWPFComments comments;
 	 
 	/**
 	 * 创建评论的document
 	 * @return
 	 */
 	public XWPFComments createCommentsDocument()
 	{
 		// Only the first call creates a part; later calls return the cached object, so this method
 		// adds at most one comments relationship per document.
 		if (this.comments == null)
 		{
 			//先创建这个document
 			CommentsDocument cdoc = CommentsDocument.Factory.newInstance();
 			
 			//创建出对应的relation
 			POIXMLRelation relation = XWPFComments.XML_RELATION;
 			//计算出 对应的索引值
 			int i = getRelationIndex(relation);
 			//创建出评论对象
 			XWPFComments xwpfComments = (XWPFComments) createRelationship(relation, XWPFFactory.getInstance(), i);
 			
 			//触发创建出内置的CTComments对象
 			xwpfComments.setComments(cdoc.addNewComments());
 			
 			//保存起来
 			this.comments = xwpfComments;
 		}
 		return this.comments;
 	}
 	
 	private int getRelationIndex(POIXMLRelation relation)
 	{
 		// Counting starts at 1 and adds one for each existing relationship of the same type, so
 		// with none the index is 1 and with two it is 3.
 		int i = 1;
 		//获取所有的对象
 		for (RelationPart item : getRelationParts())
 		{
 			//PackageRelationship 处理关系
 			String relationshipType = item.getRelationship().getRelationshipType();
 			//如果是同一种关系类型，则加一下
 			if (relationshipType.equals(relation.getRelation()))
 			{
 				i++;
 			}
 		}
 		return i;
 	}
}
