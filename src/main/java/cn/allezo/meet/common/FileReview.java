package cn.allezo.meet.common;

/**
 * 文件评论
 */
public class FileReview {
}
