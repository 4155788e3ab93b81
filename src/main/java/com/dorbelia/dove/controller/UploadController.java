/*
 * Serves the upload page and issues upload tokens by registering the caller with a remote file
 * server, and relays file lookups to that server. getUploadToken calls setUserInfo2Upload, which
 * posts the session id, domain, client IP and language to the file server's sendUserInfo action.
 * It then parses the reply into an UploadBean, or returns null when there is no usable token. The
 * three injected settings fall back to their inline defaults when the properties are absent, and
 * they are read on every request.
 */
package com.dorbelia.dove.controller;

import cn.jm.file.bean.UploadBean;
import cn.jm.file.servlet.UploadApiServlet;
import cn.jm.file.util.HttpClientProcess;
import cn.jm.file.util.JsonUtil;

import com.dorbelia.dove.controller.base.BaseController;
import com.dorbelia.dove.web.model.ResponseVo;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/")
public class UploadController extends BaseController{
	
	/**
	 * Sent to the file server as the domain parameter by both outgoing calls, and copied into the
	 * returned bean.
	 */
	@Value("${file.domainURL:www.devsite.example}")
	private String domainURL;
	@Value("${file.ServerURL:http://image.example}")
	private String fileServerURL;
	@Value("${file.systemLang:zh_CN}")
	private String systemLang;
	
	@RequestMapping("/upload")
    public ModelAndView upload() throws Exception
    {
    	ModelAndView mv=new ModelAndView();
    	// The file server base URL is the only model value, so the page's script must build its
    	// upload calls from it.
    	mv.addObject("fileServerUrl", this.fileServerURL);
        return mv;
    }
	
	@ResponseBody
	@RequestMapping(value="/getUploadToken")
    public Object getUploadToken(HttpServletRequest req) throws Exception
    {
		try{
			UploadBean uploadBean = setUserInfo2Upload(req);
			// Null means the file server gave no usable token; an empty bean keeps all three JSON
			// keys present in the reply instead of failing.
			if(uploadBean == null){
				uploadBean = new UploadBean();
			}
			Map<String,Object> map=new HashMap<String, Object>();
			map.put("uploadToken", uploadBean.getToken());
			map.put("language", uploadBean.getLanguage());
			map.put("domain", uploadBean.getDomain());
			return JsonUtil.offerJson(map);
		}catch(Exception e){
        	// Any failure, including an unreachable file server, comes back as a ResponseVo with
        	// code -1 and the exception text rather than an error page.
        	return ResponseVo.<String>BUILDER().setDesc(e.getMessage()).setCode(-1);
        }
    }
	
	@ResponseBody
	@RequestMapping("/getFile")
    public Object getFile(String uuid) throws Exception
    {
		// 对uuid编码，避免拼入额外的请求参数
		String fileUUID = uuid == null ? null : URLEncoder.encode(uuid, "UTF-8");
		// Only the uuid is encoded; a null uuid is concatenated as the literal text null.
		String fileUrl = this.fileServerURL+"/api.do?action=getFile&fileUUID="+fileUUID+"&domain="+domainURL;
		// The parameters travel in the query string, so the posted form is empty; the file
		// server's raw reply text is returned unchanged.
		String ret = HttpClientProcess.post(fileUrl, new HashMap<String,Object>());
        return ret;
    }
	
	protected UploadBean setUserInfo2Upload(HttpServletRequest request){
		Map<String,Object> map=new HashMap<String, Object>();
		// getSession() creates a session when none exists, so the token sent is always a real
		// session id.
		map.put("token", request.getSession().getId());
		map.put("domain", this.domainURL);
		map.put("fileType", "file");
		map.put("ip", UploadApiServlet.getClientIP(request));
		map.put("language", this.systemLang);
		logHelper.getBuilder().info("DswContants.WEB_IMAGE_URL:"+this.fileServerURL);
		String ret = HttpClientProcess.post(this.fileServerURL+ "/api.do?action=sendUserInfo", map);
		logHelper.getBuilder().info(ret);
		UploadBean bean = new UploadBean();
		// When ret is null or parsing throws, bean stays the freshly built object, and the token
		// check below decides whether it is usable.
		if (ret != null) {
			try {
				bean = (UploadBean) JsonUtil.poll2Obj(ret, UploadBean.class);
			} catch (Exception e) {
				logHelper.getBuilder().error("文件服务：保存用户信息接口返回数据解析异常", e);
			}
		}
		if (bean == null || StringUtils.isEmpty(bean.getToken())) {
			bean = null;
		} else {
			// Language and domain come from this server's settings, not from the file server's
			// reply.
			bean.setLanguage((String)map.get("language"));
			bean.setDomain(this.domainURL);
		}
		return bean;
	}
}
